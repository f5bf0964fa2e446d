/*
 * Turns calls to the backend's HTTP JSON API and its support WebSocket into suspend functions that
 * return decoded models or throw ApiException. The public methods build a path and an optional
 * JSON or multipart body. They then pass it through get, post or put into request, which chains
 * requestRaw, execute and decode. Tokens live in the shared SessionStore: execute reads the access
 * token at the moment each attempt is built. refreshSession, serialised by refreshMutex, either
 * replaces the tokens or clears them. Statuses outside 200..299 are turned into ApiException by
 * decodeError, and bodies that fail to parse are turned into one by decode.
 */
package ru.dalnelin.client.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import ru.dalnelin.client.BuildConfig

/**
 * Every call shares one OkHttpClient, so connections are pooled, and one Json configuration, so
 * every endpoint decodes under the same rules; session supplies the tokens that execute sends and
 * that refreshSession rewrites or clears.
 */
class DalnelinApi(
    private val context: Context,
    private val session: SessionStore,
) {
    /**
     * Responses may carry fields the models do not declare without failing; a missing required
     * field still throws, and decode reports it as invalid_response.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * callTimeout bounds each single execute, so an authenticated call that refreshes and retries
     * can take up to three such calls; the ping interval keeps the support WebSocket from
     * openSupportSocket alive and fails it when pongs stop coming.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .callTimeout(50, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * Lets at most one refresh run at a time, so concurrent 401s cannot spend the same refresh
     * token twice.
     */
    private val refreshMutex = Mutex()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Email is trimmed and lowercased with Locale.ROOT so the device language cannot change the
     * casing, while the password goes unchanged. The call is unauthenticated, so a 401 for bad
     * credentials is reported as an error rather than triggering a token refresh. The returned
     * tokens are handed back to the caller and not stored here.
     */
    suspend fun login(email: String, password: String, captchaToken: String): TokenResponse =
        request(
            "/v1/auth/login",
            "POST",
            json.encodeToString(
                LoginRequest.serializer(),
                LoginRequest(email.trim().lowercase(Locale.ROOT), password, captchaToken),
            ).toRequestBody(jsonType),
            TokenResponse.serializer(),
            authenticated = false,
        )

    /**
     * Each call gets a fresh clientEventId, so two calls are two separate events; the time is sent
     * as an ISO-8601 UTC instant, and accepted = false records a withdrawal rather than skipping
     * the event.
     */
    suspend fun recordRegistrationConsent(
        sessionId: String,
        code: String,
        accepted: Boolean,
    ): ConsentEventResponse =
        request(
            "/v1/public/consents/events",
            "POST",
            json.encodeToString(
                PublicConsentEventRequest.serializer(),
                PublicConsentEventRequest(
                    sessionId = sessionId,
                    clientEventId = UUID.randomUUID().toString(),
                    purpose = "client-register",
                    consentCode = code,
                    action = if (accepted) "accepted" else "withdrawn",
                    source = "android-client-register",
                    clientOccurredAt = Instant.now().toString(),
                    locale = Locale.getDefault().toLanguageTag(),
                ),
            ).toRequestBody(jsonType),
            ConsentEventResponse.serializer(),
            authenticated = false,
        )

    /**
     * The consent session and proof ids are passed through unchanged; only the email is
     * normalised, in the same way as in login.
     */
    suspend fun registerClient(
        email: String,
        password: String,
        marketingConsent: Boolean,
        consentSessionId: String,
        consentProofId: String,
        captchaToken: String,
    ): PublicRegistrationResponse =
        request(
            "/v1/auth/register",
            "POST",
            json.encodeToString(
                ClientRegistrationRequest.serializer(),
                ClientRegistrationRequest(
                    email = email.trim().lowercase(Locale.ROOT),
                    password = password,
                    marketingConsentAccepted = marketingConsent,
                    consentSessionId = consentSessionId,
                    consentProofId = consentProofId,
                    captchaToken = captchaToken,
                ),
            ).toRequestBody(jsonType),
            PublicRegistrationResponse.serializer(),
            authenticated = false,
        )

    /**
     * Shares EmailActionRequest and the fixed portal value with requestPasswordRecovery; the two
     * calls differ only in endpoint and response type.
     */
    suspend fun resendEmailVerification(
        email: String,
        captchaToken: String,
    ): PublicRegistrationResponse =
        request(
            "/v1/auth/email/resend",
            "POST",
            json.encodeToString(
                EmailActionRequest.serializer(),
                EmailActionRequest(
                    email = email.trim().lowercase(Locale.ROOT),
                    portal = "client",
                    captchaToken = captchaToken,
                ),
            ).toRequestBody(jsonType),
            PublicRegistrationResponse.serializer(),
            authenticated = false,
        )

    /**
     * The token is trimmed so that whitespace picked up when it is pasted or taken from a link
     * does not make it fail to match.
     */
    suspend fun verifyEmail(token: String): EmailVerificationResponse =
        request(
            "/v1/auth/email/verify",
            "POST",
            json.encodeToString(
                TokenRequest.serializer(),
                TokenRequest(token = token.trim()),
            ).toRequestBody(jsonType),
            EmailVerificationResponse.serializer(),
            authenticated = false,
        )

    suspend fun requestPasswordRecovery(
        email: String,
        captchaToken: String,
    ): PasswordRecoveryResponse =
        request(
            "/v1/auth/password-recovery/request",
            "POST",
            json.encodeToString(
                EmailActionRequest.serializer(),
                EmailActionRequest(
                    email = email.trim().lowercase(Locale.ROOT),
                    portal = "client",
                    captchaToken = captchaToken,
                ),
            ).toRequestBody(jsonType),
            PasswordRecoveryResponse.serializer(),
            authenticated = false,
        )

    /**
     * The OkResponse is discarded; success is simply returning, and any rejection surfaces as
     * ApiException from requestRaw.
     */
    suspend fun confirmPasswordReset(
        token: String,
        password: String,
        captchaToken: String,
    ) {
        request<OkResponse>(
            "/v1/auth/password-recovery/confirm",
            "POST",
            json.encodeToString(
                PasswordResetRequest.serializer(),
                PasswordResetRequest(
                    token = token.trim(),
                    password = password,
                    captchaToken = captchaToken,
                ),
            ).toRequestBody(jsonType),
            OkResponse.serializer(),
            authenticated = false,
        )
    }

    /**
     * A best-effort sign-out: runCatching swallows every failure, network or HTTP alike, so this
     * never throws and the caller's sign-out continues either way. Both tokens are read from
     * session once, when the body is encoded.
     */
    suspend fun logout() {
        runCatching {
            request<OkResponse>(
                "/v1/auth/logout",
                "POST",
                json.encodeToString(
                    LogoutRequest.serializer(),
                    LogoutRequest(session.refreshToken, session.accessToken),
                ).toRequestBody(jsonType),
                OkResponse.serializer(),
            )
        }
    }

    /**
     * An authenticated GET: the only plain client endpoint listed on a single line here, with no
     * parameters.
     */
    suspend fun summary(): ClientSummary = get("/v1/client/summary", ClientSummary.serializer())
    suspend fun publicHome(): PublicHome =
        request("/v1/public/home", "GET", null, PublicHome.serializer(), authenticated = false)
    /**
     * The footer flag is fixed in the path, so this always asks for the footer page set.
     */
    suspend fun publicPages(): List<PublicPage> =
        request(
            "/v1/public/pages?footer=1",
            "GET",
            null,
            ListSerializer(PublicPage.serializer()),
            authenticated = false,
        )
    suspend fun categories(): List<CatalogCategory> =
        request(
            "/v1/public/categories",
            "GET",
            null,
            ListSerializer(CatalogCategory.serializer()),
            authenticated = false,
        )

    /**
     * Builds the query from the filter, always sending category, compact, limit and offset and
     * adding the other keys only when non-blank. For example, a blank category, query "sea trip",
     * limit 200 and offset -5 give category=water&q=sea%20trip&compact=1&limit=96&offset=0.
     */
    suspend fun publicListings(filter: CatalogFilter = CatalogFilter()): CatalogPage {
        val query = buildList {
            add("category=${encodeQuery(filter.category.ifBlank { "water" })}")
            if (filter.vessel.isNotBlank()) add("vessel=${encodeQuery(filter.vessel)}")
            if (filter.query.isNotBlank()) add("q=${encodeQuery(filter.query)}")
            if (filter.location.isNotBlank()) add("location=${encodeQuery(filter.location)}")
            add("compact=1")
            add("limit=${filter.limit.coerceIn(1, 96)}")
            add("offset=${filter.offset.coerceAtLeast(0)}")
        }.joinToString("&")
        // Uses requestRaw instead of request because the paging values come from the response
        // headers, which request would drop.
        val response = requestRaw("/v1/public/listings?$query", "GET", authenticated = false)
        val listings = decode(
            response,
            ListSerializer(Listing.serializer()),
            "/v1/public/listings",
        )
        // Each header falls back separately. With X-Total-Count 130, X-Offset 96, 34 items and no
        // X-Has-More, hasMore is 96 + 34 < 130, which is false. With no headers at all, total
        // becomes the item count, so hasMore is true only if the filter's own offset is negative.
        val total = response.header("X-Total-Count")?.toIntOrNull() ?: listings.size
        val limit = response.header("X-Limit")?.toIntOrNull() ?: filter.limit
        val offset = response.header("X-Offset")?.toIntOrNull() ?: filter.offset
        // toBooleanStrictOrNull accepts only the exact strings true and false, so a value such as
        // 1 falls through to the computed comparison.
        val hasMore = response.header("X-Has-More")?.toBooleanStrictOrNull()
            ?: (offset + listings.size < total)
        return CatalogPage(
            items = listings,
            total = total,
            limit = limit,
            offset = offset,
            hasMore = hasMore,
        )
    }
    /**
     * The reference is percent-encoded, so slashes in it stay inside a single path segment.
     */
    suspend fun publicListing(reference: String): Listing =
        request(
            "/v1/public/listings/${encodePath(reference)}",
            "GET",
            null,
            Listing.serializer(),
            authenticated = false,
        )
    suspend fun listings(): List<Listing> =
        get("/v1/client/listings", ListSerializer(Listing.serializer()))
    suspend fun bookings(): List<Booking> =
        get("/v1/client/bookings", ListSerializer(Booking.serializer()))
    /**
     * Like every path id in this class, the id goes through encodePath before being placed in the
     * URL.
     */
    suspend fun bookingTimeline(id: String): List<TimelineEvent> =
        get("/v1/client/bookings/${encodePath(id)}/timeline", ListSerializer(TimelineEvent.serializer()))

    suspend fun createBooking(input: CreateBookingRequest): Booking =
        request(
            "/v1/client/bookings",
            "POST",
            json.encodeToString(CreateBookingRequest.serializer(), input).toRequestBody(jsonType),
            Booking.serializer(),
        )

    /**
     * Sends an empty JSON object as the body and returns the booking as the server holds it after
     * cancelling.
     */
    suspend fun cancelBooking(id: String): Booking =
        post("/v1/client/bookings/${encodePath(id)}/cancel", EmptyRequest(), EmptyRequest.serializer(), Booking.serializer())
    suspend fun chat(id: String): List<ChatMessage> =
        get("/v1/client/bookings/${encodePath(id)}/chat", ListSerializer(ChatMessage.serializer()))
    /**
     * The message is trimmed before sending; a blank result is still sent, and any rejection comes
     * from the server.
     */
    suspend fun sendChat(id: String, body: String): ChatMessage {
        return post("/v1/client/bookings/${encodePath(id)}/chat", ChatRequest(body.trim()), ChatRequest.serializer(), ChatMessage.serializer())
    }

    /**
     * The acknowledgement is decoded only to confirm the response is well-formed, and then
     * ignored.
     */
    suspend fun markChatRead(id: String) {
        post("/v1/client/bookings/${encodePath(id)}/chat/read", EmptyRequest(), EmptyRequest.serializer(), OkResponse.serializer())
    }

    suspend fun supportTickets(): List<SupportTicket> =
        get("/v1/client/support", ListSerializer(SupportTicket.serializer()))

    suspend fun supportTicket(id: String): SupportTicket =
        get("/v1/client/support/tickets/${encodePath(id)}", SupportTicket.serializer())

    /**
     * The subject is fixed, and the request id is generated per call, so it identifies this one
     * submission.
     */
    suspend fun createSupportTicket(message: String): CreateSupportResponse =
        post(
            "/v1/client/support/tickets",
            CreateSupportTicketRequest(
                subject = "consultation",
                message = message.trim(),
                clientRequestId = UUID.randomUUID().toString(),
            ),
            CreateSupportTicketRequest.serializer(),
            CreateSupportResponse.serializer(),
        )

    suspend fun sendSupportMessage(id: String, message: String): SupportTicket =
        post(
            "/v1/client/support/tickets/${encodePath(id)}/messages",
            CreateSupportMessageRequest(
                message = message.trim(),
                clientRequestId = UUID.randomUUID().toString(),
            ),
            CreateSupportMessageRequest.serializer(),
            SupportTicket.serializer(),
        )

    /**
     * Only websocketToken is kept from the response; it is meant for openSupportSocket.
     */
    suspend fun supportSocketToken(id: String): String =
        post(
            "/v1/client/support/tickets/${encodePath(id)}/socket-token",
            EmptyRequest(),
            EmptyRequest.serializer(),
            SupportSocketToken.serializer(),
        ).websocketToken

    /**
     * Access uses the ticket's own token header instead of a bearer token; because the call is
     * unauthenticated, a 401 here is reported as an error and never triggers a session refresh.
     */
    suspend fun publicSupportTicket(id: String, accessToken: String): SupportTicket =
        request(
            "/v1/public/support/tickets/${encodePath(id)}",
            "GET",
            null,
            SupportTicket.serializer(),
            authenticated = false,
            headers = mapOf("X-Dalnelin-Support-Token" to accessToken),
        )

    /**
     * The email is normalised as in login and the other text fields are trimmed; cookiesAccepted
     * is always sent as true, and the request id carries a fixed prefix ahead of a random UUID.
     */
    suspend fun createPublicSupportTicket(
        message: String,
        name: String,
        email: String,
        phone: String,
        personalDataConsent: Boolean,
        contactConsent: Boolean,
        captchaToken: String,
    ): CreateSupportResponse =
        request(
            "/v1/public/support/tickets",
            "POST",
            json.encodeToString(
                CreatePublicSupportTicketRequest.serializer(),
                CreatePublicSupportTicketRequest(
                    subject = "consultation",
                    message = message.trim(),
                    name = name.trim(),
                    email = email.trim().lowercase(Locale.ROOT),
                    phone = phone.trim(),
                    captchaToken = captchaToken,
                    personalDataConsent = personalDataConsent,
                    contactConsent = contactConsent,
                    cookiesAccepted = true,
                    clientRequestId = "android-public-support-${UUID.randomUUID()}",
                ),
            ).toRequestBody(jsonType),
            CreateSupportResponse.serializer(),
            authenticated = false,
        )

    suspend fun sendPublicSupportMessage(
        id: String,
        message: String,
        accessToken: String,
    ): SupportTicket =
        request(
            "/v1/public/support/tickets/${encodePath(id)}/messages",
            "POST",
            json.encodeToString(
                CreateSupportMessageRequest.serializer(),
                CreateSupportMessageRequest(
                    message = message.trim(),
                    clientRequestId = "android-public-message-${UUID.randomUUID()}",
                ),
            ).toRequestBody(jsonType),
            SupportTicket.serializer(),
            authenticated = false,
            headers = mapOf("X-Dalnelin-Support-Token" to accessToken),
        )

    /**
     * OkHttp rejects a POST with a null body, so an empty body with no content type is sent
     * instead.
     */
    suspend fun publicSupportSocketToken(id: String, accessToken: String): String =
        request(
            "/v1/public/support/tickets/${encodePath(id)}/socket-token",
            "POST",
            ByteArray(0).toRequestBody(null),
            SupportSocketToken.serializer(),
            authenticated = false,
            headers = mapOf("X-Dalnelin-Support-Token" to accessToken),
        ).websocketToken

    /**
     * The socket token travels in the Sec-WebSocket-Protocol header rather than the URL. An https
     * base becomes wss and an http base becomes ws, keeping the rest of the base; any other base
     * is used as it is. Callbacks run on OkHttp's background thread. A frame that does not decode
     * as a SupportTicket is silently dropped. A failure calls onState(false) before onFailure. The
     * caller owns the returned socket and must close or cancel it.
     */
    fun openSupportSocket(
        websocketToken: String,
        onSnapshot: (SupportTicket) -> Unit,
        onState: (Boolean) -> Unit,
        onFailure: () -> Unit,
    ): WebSocket {
        val protocol = "dalnelin.support.$websocketToken"
        val base = BuildConfig.API_BASE_URL.trimEnd('/')
        val url = when {
            base.startsWith("https://") -> "wss://${base.removePrefix("https://")}/v1/public/support/ws"
            base.startsWith("http://") -> "ws://${base.removePrefix("http://")}/v1/public/support/ws"
            else -> "$base/v1/public/support/ws"
        }
        val request = Request.Builder()
            .url(url)
            .header("Sec-WebSocket-Protocol", protocol)
            .header("X-Client-App", "dalnelin-android/0.5.1")
            .build()
        return client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    onState(true)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    runCatching { json.decodeFromString(SupportTicket.serializer(), text) }
                        .onSuccess(onSnapshot)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    onState(false)
                }

                override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
                    onState(false)
                    onFailure.invoke()
                }
            },
        )
    }

    suspend fun documents(): List<ClientDocument> =
        get("/v1/client/documents", ListSerializer(ClientDocument.serializer()))

    /**
     * The upload is rejected with IllegalArgumentException unless the known size is from 1 to 25
     * MiB (26,214,400 bytes). An unknown size of -1 or an empty file fails this check before any
     * network work. A blank title falls back to the file's display name, and a MIME type the
     * resolver does not report becomes application/octet-stream. Optional parts are added only
     * when non-blank, and page_number only when positive.
     */
    @Throws(FileNotFoundException::class)
    suspend fun uploadDocument(
        uri: Uri,
        kind: String,
        title: String,
        bookingId: String = "",
        subjectType: String = "account_holder",
        participantId: String = "",
        companionId: String = "",
        bundleId: String = "",
        slotKey: String = "",
        pageNumber: Int = 0,
        bundleComplete: Boolean = false,
    ): ClientDocument {
        val resolver = context.contentResolver
        val metadata = fileMetadata(resolver, uri)
        require(metadata.size in 1..MAX_DOCUMENT_BYTES) {
            "Документ должен быть не больше 25 МБ."
        }
        val mediaType = metadata.mimeType
            .ifBlank { "application/octet-stream" }
            .toMediaType()
        // The file part streams from the content URI when the request is written, so the document
        // is never held in memory all at once.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("kind", kind)
            .addFormDataPart("title", title.trim().ifBlank { metadata.name })
            .addFormDataPart("subject_type", subjectType)
            .addFormDataPart("bundle_complete", bundleComplete.toString())
            .addFormDataPart(
                "file",
                metadata.name,
                ContentUriRequestBody(
                    resolver = resolver,
                    uri = uri,
                    length = metadata.size,
                    type = mediaType,
                ),
            )
            .apply {
                if (bookingId.isNotBlank()) addFormDataPart("booking_id", bookingId)
                if (participantId.isNotBlank()) addFormDataPart("participant_id", participantId)
                if (companionId.isNotBlank()) addFormDataPart("companion_id", companionId)
                if (bundleId.isNotBlank()) addFormDataPart("bundle_id", bundleId)
                if (slotKey.isNotBlank()) addFormDataPart("slot_key", slotKey)
                if (pageNumber > 0) addFormDataPart("page_number", pageNumber.toString())
            }
            .build()
        // An authenticated POST: after a 401 and a successful refresh, the multipart body is
        // written a second time, which works because ContentUriRequestBody reopens the URI on
        // every write.
        return request(
            "/v1/client/documents",
            "POST",
            body,
            ClientDocument.serializer(),
        )
    }

    suspend fun documentTypes(): List<DocumentType> =
        get("/v1/client/document-types", ListSerializer(DocumentType.serializer()))

    suspend fun companions(): List<TravelCompanion> =
        get("/v1/client/companions", ListSerializer(TravelCompanion.serializer()))

    /**
     * Creating and updating share UpsertCompanionRequest; creation POSTs to the collection, and
     * updateCompanion PUTs to the encoded id.
     */
    suspend fun createCompanion(input: UpsertCompanionRequest): TravelCompanion =
        post(
            "/v1/client/companions",
            input,
            UpsertCompanionRequest.serializer(),
            TravelCompanion.serializer(),
        )

    suspend fun updateCompanion(id: String, input: UpsertCompanionRequest): TravelCompanion =
        put(
            "/v1/client/companions/${encodePath(id)}",
            input,
            UpsertCompanionRequest.serializer(),
            TravelCompanion.serializer(),
        )

    /**
     * The acknowledgement is only validated; success is returning without an exception.
     */
    suspend fun deleteCompanion(id: String) {
        request<OkResponse>(
            "/v1/client/companions/${encodePath(id)}",
            "DELETE",
            null,
            OkResponse.serializer(),
        )
    }

    suspend fun participants(bookingId: String): List<BookingParticipant> =
        get(
            "/v1/client/bookings/${encodePath(bookingId)}/participants",
            ListSerializer(BookingParticipant.serializer()),
        )

    suspend fun createParticipant(
        bookingId: String,
        input: UpsertParticipantRequest,
    ): BookingParticipant =
        post(
            "/v1/client/bookings/${encodePath(bookingId)}/participants",
            input,
            UpsertParticipantRequest.serializer(),
            BookingParticipant.serializer(),
        )

    /**
     * Both ids are encoded separately, so neither can add or merge path segments.
     */
    suspend fun updateParticipant(
        bookingId: String,
        participantId: String,
        input: UpsertParticipantRequest,
    ): BookingParticipant =
        put(
            "/v1/client/bookings/${encodePath(bookingId)}/participants/${
                encodePath(participantId)
            }",
            input,
            UpsertParticipantRequest.serializer(),
            BookingParticipant.serializer(),
        )

    suspend fun deleteParticipant(bookingId: String, participantId: String) {
        request<OkResponse>(
            "/v1/client/bookings/${encodePath(bookingId)}/participants/${
                encodePath(participantId)
            }",
            "DELETE",
            null,
            OkResponse.serializer(),
        )
    }

    /**
     * The flag is sent as 1 or 0 rather than as true or false.
     */
    suspend fun listingInquiries(compact: Boolean = true): List<ListingInquiry> =
        get(
            "/v1/client/listing-inquiries?compact=${if (compact) 1 else 0}",
            ListSerializer(ListingInquiry.serializer()),
        )

    suspend fun listingInquiry(id: String): ListingInquiry =
        get("/v1/client/listing-inquiries/${encodePath(id)}", ListingInquiry.serializer())

    /**
     * The server wraps the new conversation, and only its conversation field is returned; each
     * call gets a new prefixed request id.
     */
    suspend fun createListingInquiry(
        listingId: String,
        message: String,
        captchaToken: String,
    ): ListingInquiry =
        post(
            "/v1/client/listing-inquiries",
            CreateListingInquiryRequest(
                listingId = listingId,
                body = message.trim(),
                requestId = "android-inquiry-${UUID.randomUUID()}",
                captchaToken = captchaToken,
            ),
            CreateListingInquiryRequest.serializer(),
            ListingInquiryCreated.serializer(),
        ).conversation

    suspend fun sendListingInquiry(id: String, body: String): ListingInquiryMessage =
        post(
            "/v1/client/listing-inquiries/${encodePath(id)}/messages",
            ListingInquiryMessageRequest(
                body = body.trim(),
                requestId = "android-message-${UUID.randomUUID()}",
            ),
            ListingInquiryMessageRequest.serializer(),
            ListingInquiryMessage.serializer(),
        )

    /**
     * The limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100.
     */
    suspend fun notifications(limit: Int = 50): NotificationFeed =
        get(
            "/v1/client/notifications?limit=${limit.coerceIn(1, 100)}",
            NotificationFeed.serializer(),
        )

    suspend fun markNotificationRead(id: String) {
        post(
            "/v1/client/notifications/${encodePath(id)}/read",
            EmptyRequest(),
            EmptyRequest.serializer(),
            OkResponse.serializer(),
        )
    }

    suspend fun markAllNotificationsRead() {
        post(
            "/v1/client/notifications/read-all",
            EmptyRequest(),
            EmptyRequest.serializer(),
            OkResponse.serializer(),
        )
    }

    /**
     * Consents live under the users path, not the client path, but are still fetched with the
     * bearer token.
     */
    suspend fun consents(): List<ConsentPreference> =
        get("/v1/users/consents", ListSerializer(ConsentPreference.serializer()))

    /**
     * Only acceptance is sent from here, tagged with a fixed source and a fresh event id.
     */
    suspend fun acceptConsent(code: String): ConsentPreference =
        post(
            "/v1/users/consents/${encodePath(code)}",
            ConsentRequest(
                action = "accepted",
                source = "android-client-consent-gate",
                clientEventId = UUID.randomUUID().toString(),
            ),
            ConsentRequest.serializer(),
            ConsentPreference.serializer(),
        )

    /**
     * The device name joins manufacturer and model; trim removes a leading or trailing space left
     * when either part is blank. The app version is a literal here, not read from the build.
     */
    suspend fun registerPush(provider: String, target: String): PushDevice =
        post(
            "/v1/client/push/devices",
            RegisterPushRequest(
                provider = provider,
                target = target,
                platform = "android",
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                appVersion = "0.5.1",
                locale = Locale.getDefault().toLanguageTag(),
            ),
            RegisterPushRequest.serializer(),
            PushDevice.serializer(),
        )

    suspend fun disablePush(deviceId: String) {
        request<OkResponse>(
            "/v1/client/push/devices/${encodePath(deviceId)}",
            "DELETE",
            null,
            OkResponse.serializer(),
        )
    }

    /**
     * Leaves absolute http and https URLs untouched and joins anything else to the API base with
     * exactly one slash. For example, media/a.jpg and /media/a.jpg both become the base followed
     * by /media/a.jpg. The prefix check is case-sensitive.
     */
    fun absoluteMediaUrl(raw: String): String =
        if (raw.startsWith("https://") || raw.startsWith("http://")) {
            raw
        } else {
            BuildConfig.API_BASE_URL.trimEnd('/') + if (raw.startsWith('/')) raw else "/$raw"
        }

    /**
     * Shorthand for an authenticated GET with no body.
     */
    private suspend fun <T> get(
        path: String,
        serializer: DeserializationStrategy<T>,
    ): T = request(path, "GET", null, serializer)

    /**
     * Encodes value as JSON with jsonType and sends it authenticated; put below differs only in
     * the HTTP method.
     */
    private suspend fun <I, O> post(
        path: String,
        value: I,
        valueSerializer: KSerializer<I>,
        responseSerializer: DeserializationStrategy<O>,
    ): O = request(
        path = path,
        method = "POST",
        body = json.encodeToString(valueSerializer, value).toRequestBody(jsonType),
        serializer = responseSerializer,
    )

    private suspend fun <I, O> put(
        path: String,
        value: I,
        valueSerializer: KSerializer<I>,
        responseSerializer: DeserializationStrategy<O>,
    ): O = request(
        path = path,
        method = "PUT",
        body = json.encodeToString(valueSerializer, value).toRequestBody(jsonType),
        serializer = responseSerializer,
    )

    /**
     * Adds decoding on top of requestRaw, so every endpoint that needs only the body shares the
     * same refresh, status and parse handling.
     */
    private suspend fun <T> request(
        path: String,
        method: String,
        body: RequestBody? = null,
        serializer: DeserializationStrategy<T>,
        authenticated: Boolean = true,
        headers: Map<String, String> = emptyMap(),
    ): T {
        val response = requestRaw(path, method, body, authenticated, headers)
        return decode(response, serializer, path)
    }

    /**
     * Handles sending, one refresh-and-retry on 401, and turning non-2xx statuses into exceptions.
     * Network failures from execute propagate unchanged as IOException. The same RequestBody is
     * reused for the retry.
     */
    private suspend fun requestRaw(
        path: String,
        method: String,
        body: RequestBody? = null,
        authenticated: Boolean = true,
        headers: Map<String, String> = emptyMap(),
    ): RawResponse {
        // Captured before the first attempt, so refreshSession can tell whether another caller has
        // already rotated the token since this request used it.
        val originalToken = session.accessToken
        var response = execute(path, method, body, authenticated, headers)
        // On an expired session, refresh the tokens once and repeat the request.
        if (authenticated && response.status == 401 && refreshSession(originalToken)) {
            response = execute(path, method, body, true, headers)
        }
        // A second 401 after the retry, or a 401 when the refresh failed, ends here and becomes an
        // ApiException.
        if (response.status !in 200..299) {
            throw decodeError(response.status, response.body)
        }
        return response
    }

    /**
     * A blank 2xx body is decoded as an empty JSON object, so acknowledgement models with defaults
     * still decode, while a list serializer fails on it. Any parse error becomes ApiException with
     * code invalid_response and the response's status. The cause is logged only in debug builds
     * and is not attached to the exception.
     */
    private fun <T> decode(
        response: RawResponse,
        serializer: DeserializationStrategy<T>,
        path: String,
    ): T = try {
        json.decodeFromString(serializer, response.body.ifBlank { "{}" })
    } catch (error: Exception) {
        if (BuildConfig.DEBUG) {
            Log.w(TAG, "Response contract error for $path", error)
        }
        throw ApiException(
            status = response.status,
            code = "invalid_response",
            message = "Сервис вернул некорректный ответ.",
        )
    }

    /**
     * Runs the blocking OkHttp call on the IO dispatcher and reads the whole body into memory
     * before use closes the response. Caller headers are applied after the defaults, so they
     * replace Accept or X-Client-App if given. Authorization is set last from the token current at
     * that moment, which is why the retry picks up a refreshed token.
     */
    private suspend fun execute(
        path: String,
        method: String,
        body: RequestBody?,
        authenticated: Boolean,
        headers: Map<String, String> = emptyMap(),
    ): RawResponse = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(BuildConfig.API_BASE_URL.trimEnd('/') + path)
            .method(method, body)
            .header("Accept", "application/json")
            .header("X-Client-App", "dalnelin-android/0.5.1")
        headers.forEach { (name, value) -> builder.header(name, value) }
        // A blank access token sends no Authorization header at all, so the server answers as for
        // an anonymous caller.
        if (authenticated && session.accessToken.isNotBlank()) {
            builder.header("Authorization", "Bearer ${session.accessToken}")
        }
        client.newCall(builder.build()).execute().use { response ->
            RawResponse(
                status = response.code,
                body = response.body?.string().orEmpty(),
                headers = response.headers.toMultimap(),
            )
        }
    }

    /**
     * Returns true when the caller should retry. A blank refresh token returns false and leaves
     * the session as it is. A non-2xx refresh response, or a refresh body that does not parse,
     * clears the whole session and returns false. For example, requests A and B both fail with
     * token T: A refreshes to T2, and B then enters the lock, sees T2 and retries without a second
     * refresh.
     */
    private suspend fun refreshSession(tokenAtFailure: String): Boolean =
        refreshMutex.withLock {
            // Another request may already have refreshed the tokens while this one waited.
            if (session.accessToken.isNotBlank() && session.accessToken != tokenAtFailure) {
                return true
            }
            val refreshToken = session.refreshToken
            if (refreshToken.isBlank()) return false
            val response = execute(
                path = "/v1/auth/refresh",
                method = "POST",
                body = json.encodeToString(
                    RefreshRequest.serializer(),
                    RefreshRequest(refreshToken),
                ).toRequestBody(jsonType),
                authenticated = false,
            )
            if (response.status !in 200..299) {
                session.clear()
                return false
            }
            // The return false inside onFailure exits refreshSession itself, because onFailure and
            // withLock are inline.
            runCatching {
                session.updateTokens(
                    json.decodeFromString(TokenResponse.serializer(), response.body),
                )
            }.onFailure {
                session.clear()
                return false
            }.isSuccess
        }

    /**
     * The code falls back to http_<status> when the body's error is blank. The message prefers
     * details, then message, then the local text. For example, a 502 whose body is HTML fails to
     * parse; if the defaults leave the fields blank, it yields code http_502 and the generic
     * unavailable text.
     */
    private fun decodeError(status: Int, body: String): ApiException {
        val parsed = runCatching {
            json.decodeFromString(ApiErrorBody.serializer(), body)
        }.getOrDefault(ApiErrorBody())
        val code = parsed.error.ifBlank { "http_$status" }
        val message = parsed.details.ifBlank { parsed.message }
            .ifBlank { localizedError(code, status) }
        return ApiException(status, code, message)
    }

    /**
     * Specific codes are checked before statuses, so a 401 with login_failed gets the sign-in text
     * rather than the session-ended one; both captcha codes share one message.
     */
    private fun localizedError(code: String, status: Int): String = when {
        code == "captcha_token_required" -> "Не пройдена проверка SmartCaptcha."
        code == "login_failed" -> "Не удалось войти. Проверьте email и пароль."
        code == "captcha_failed" -> "Не пройдена проверка SmartCaptcha."
        code == "legal_consents_outdated" ->
            "Нужно подтвердить актуальные соглашения."
        code == "booking_chat_disabled" ->
            "Владелец отключил чат для этого объекта."
        code == "booking_out_of_client_scope" ->
            "Эта заявка недоступна текущему аккаунту."
        status == 401 -> "Сессия завершена. Войдите снова."
        status == 403 -> "Недостаточно прав для этого действия."
        status == 404 -> "Запрошенные данные не найдены."
        status == 429 -> "Слишком много запросов. Повторите немного позже."
        status in 500..599 -> "Сервис временно недоступен. Повторите позже."
        else -> "Не удалось выполнить запрос."
    }

    /**
     * Path segments use the same encoding as query values, so a slash becomes %2F and cannot open
     * a new segment.
     */
    private fun encodePath(value: String): String = encodeQuery(value)

    /**
     * URLEncoder does form encoding and writes spaces as plus signs; a literal plus is already
     * %2B, so the replace changes only spaces, and "a b+c" becomes a%20b%2Bc.
     */
    private fun encodeQuery(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    /**
     * Reads the display name and size through OpenableColumns; the name defaults to document and
     * the size to -1, meaning unknown. If the query gives no size, the asset descriptor length is
     * used, which can itself report an unknown length. openAssetFileDescriptor throws
     * FileNotFoundException for a missing file. The name is capped at 180 characters, and the MIME
     * type is empty when the resolver has none.
     */
    @Throws(FileNotFoundException::class)
    private fun fileMetadata(resolver: ContentResolver, uri: Uri): FileMetadata {
        var name = "document"
        var size = -1L
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) name = cursor.getString(nameIndex) ?: name
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex)
                }
            }
        }
        if (size < 0) {
            size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        }
        return FileMetadata(
            name = name.take(180),
            size = size,
            mimeType = resolver.getType(uri).orEmpty(),
        )
    }

    /**
     * MAX_DOCUMENT_BYTES is 26,214,400 and is the inclusive upper bound in uploadDocument.
     */
    private companion object {
        const val TAG = "DalnelinApi"
        const val MAX_DOCUMENT_BYTES = 25L * 1024 * 1024
    }

    /**
     * A size of -1 stands for unknown and is rejected by uploadDocument's range check.
     */
    private data class FileMetadata(
        val name: String,
        val size: Long,
        val mimeType: String,
    )

    /**
     * Reports the length measured up front and streams the URI's content only when OkHttp writes
     * the request. Each writeTo opens a new stream, so the body can be written again on a retry. A
     * resolver that returns no stream fails the write with IllegalStateException.
     */
    private class ContentUriRequestBody(
        private val resolver: ContentResolver,
        private val uri: Uri,
        private val length: Long,
        private val type: MediaType,
    ) : RequestBody() {
        override fun contentType(): MediaType = type
        override fun contentLength(): Long = length

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            resolver.openInputStream(uri).use { input ->
                checkNotNull(input) { "Не удалось открыть выбранный документ." }
                // Copies in DEFAULT_BUFFER_SIZE chunks until read reports -1, so memory use stays
                // fixed whatever the file size.
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    sink.write(buffer, 0, read)
                }
            }
        }
    }

    /**
     * Holds the fully read status, body and headers so the response can be inspected after the
     * OkHttp connection is closed.
     */
    private data class RawResponse(
        val status: Int,
        val body: String,
        val headers: Map<String, List<String>> = emptyMap(),
    ) {
        /**
         * Matches the name case-insensitively and returns the first value, or null when the header
         * is absent.
         */
        fun header(name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }
                ?.value
                ?.firstOrNull()
    }
}
