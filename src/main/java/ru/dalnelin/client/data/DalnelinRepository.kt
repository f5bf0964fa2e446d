/*
 * Wraps DalnelinApi for the client cabinet, and only login and logout touch the shared
 * SessionStore. Login checks the returned role before saving the session. Registration first
 * records a chain of consents under one random session id, then registers using the proof from the
 * last consent response. Logout calls the server and then clears the session. The other methods
 * forward their arguments, with requiredConsents filtering its result.
 */
package ru.dalnelin.client.data

import android.net.Uri
import java.io.FileNotFoundException
import java.util.UUID
import okhttp3.WebSocket

/**
 * Thin layer over DalnelinApi; besides forwarding calls, it only changes SessionStore in login and
 * logout.
 */
class DalnelinRepository(
    val session: SessionStore,
    val api: DalnelinApi
) {
    /**
     * Throws IllegalArgumentException when the returned role is not in CLIENT_ROLES. For example,
     * "client" passes while any other role string fails, and in that case nothing is saved.
     */
    suspend fun login(
        email: String,
        password: String,
        captchaToken: String
    ): TokenResponse {
        val result = api.login(email, password, captchaToken)
        // The check runs before session.save, so tokens for a rejected role are never persisted.
        require(result.user.role in CLIENT_ROLES) { "Это приложение предназначено для кабинета клиента." }
        session.save(result)
        return result
    }

    /**
     * The run block returns the result of api.registerClient. The random consentSessionId ties
     * every consent call and the final registration to one server-side consent session.
     */
    suspend fun registerClient(email: String, password: String, marketingConsent: Boolean, captchaToken: String): PublicRegistrationResponse = run {
        val consentSessionId = UUID.randomUUID().toString()
        // Each consent is recorded in turn; the last response carries the proof used for registration.
        var response = api.recordRegistrationConsent(consentSessionId, "offer", true)
        // Counting the "offer" call above, this makes four calls in fixed order. A failing call
        // throws out of forEach and stops the chain before registration.
        listOf("personal-data", "privacy", "cookies").forEach { code -> response = api.recordRegistrationConsent(consentSessionId, code, true) }
        // With marketingConsent false, the proof is read from the "cookies" response. With it
        // true, it comes from a fifth, "marketing" response.
        if (marketingConsent) response = api.recordRegistrationConsent(consentSessionId, "marketing", true)
        // Only the last response is checked, and registration is skipped with
        // IllegalArgumentException unless that response is complete with a non-blank proofId.
        require(response.complete && response.proofId.isNotBlank()) { "Не удалось зафиксировать обязательные согласия. Повторите регистрацию." }
        api.registerClient(email, password, marketingConsent, consentSessionId, response.proofId, captchaToken)
    }

    suspend fun resendEmailVerification(email: String, captchaToken: String): PublicRegistrationResponse = api.resendEmailVerification(email, captchaToken)
    suspend fun verifyEmail(token: String): EmailVerificationResponse = api.verifyEmail(token)
    suspend fun requestPasswordRecovery(email: String, captchaToken: String): PasswordRecoveryResponse = api.requestPasswordRecovery(email, captchaToken)
    /**
     * The block body makes this return Unit whatever api.confirmPasswordReset returns.
     * markChatRead, deleteCompanion, deleteParticipant and the notification markers follow the
     * same pattern.
     */
    suspend fun confirmPasswordReset(token: String, password: String, captchaToken: String) {
        api.confirmPasswordReset(token, password, captchaToken)
    }

    suspend fun logout() {
        // api.logout ignores a failed request, so session.clear is reached offline too.
        api.logout()
        session.clear()
    }

    /**
     * Filtering happens on the client, so the result is empty when no consent is marked required.
     */
    suspend fun requiredConsents(): List<ConsentPreference> = api.consents().filter { it.required }
    suspend fun acceptConsent(code: String): ConsentPreference = api.acceptConsent(code)

    suspend fun publicHome(): PublicHome = api.publicHome()
    suspend fun publicPages(): List<PublicPage> = api.publicPages()
    suspend fun categories(): List<CatalogCategory> = api.categories()
    /**
     * Without an argument, a default-constructed CatalogFilter is sent.
     */
    suspend fun publicListings(filter: CatalogFilter = CatalogFilter()): CatalogPage = api.publicListings(filter)
    suspend fun publicListing(reference: String): Listing = api.publicListing(reference)

    suspend fun summary() = api.summary()
    suspend fun bookings() = api.bookings()
    suspend fun bookingTimeline(id: String) = api.bookingTimeline(id)
    suspend fun createBooking(input: CreateBookingRequest) = api.createBooking(input)
    suspend fun cancelBooking(id: String) = api.cancelBooking(id)
    suspend fun chat(id: String) = api.chat(id)
    suspend fun sendChat(id: String, body: String) = api.sendChat(id, body)
    suspend fun markChatRead(id: String) {
        api.markChatRead(id)
    }
    suspend fun supportTickets() = api.supportTickets()
    suspend fun supportTicket(id: String) = api.supportTicket(id)
    suspend fun createSupportTicket(message: String) = api.createSupportTicket(message)
    suspend fun sendSupportMessage(id: String, message: String) = api.sendSupportMessage(id, message)
    suspend fun supportSocketToken(id: String) = api.supportSocketToken(id)
    suspend fun publicSupportTicket(id: String, accessToken: String) = api.publicSupportTicket(id, accessToken)
    suspend fun createPublicSupportTicket(message: String, name: String, email: String, phone: String, personalDataConsent: Boolean, contactConsent: Boolean, captchaToken: String) = api.createPublicSupportTicket(message, name, email, phone, personalDataConsent, contactConsent, captchaToken)
    suspend fun sendPublicSupportMessage(id: String, message: String, accessToken: String) = api.sendPublicSupportMessage(id, message, accessToken)
    suspend fun publicSupportSocketToken(id: String, accessToken: String) = api.publicSupportSocketToken(id, accessToken)
    /**
     * Not suspending, and the callbacks go to the API unchanged. The returned WebSocket is the
     * caller's handle for closing the connection.
     */
    fun openSupportSocket(token: String, onSnapshot: (SupportTicket) -> Unit, onState: (Boolean) -> Unit, onFailure: () -> Unit): WebSocket = api.openSupportSocket(token, onSnapshot, onState, onFailure)
    suspend fun documents() = api.documents()
    suspend fun documentTypes() = api.documentTypes()
    /**
     * The annotation declares FileNotFoundException for Java callers. The defaults are subjectType
     * "account_holder", pageNumber 0 and bundleComplete false.
     */
    @Throws(FileNotFoundException::class)
    suspend fun uploadDocument(uri: Uri, kind: String, title: String, bookingId: String = "", subjectType: String = "account_holder", participantId: String = "", companionId: String = "", bundleId: String = "", slotKey: String = "", pageNumber: Int = 0, bundleComplete: Boolean = false) = api.uploadDocument(uri, kind, title, bookingId, subjectType, participantId, companionId, bundleId, slotKey, pageNumber, bundleComplete)
    suspend fun companions(): List<TravelCompanion> = api.companions()
    suspend fun createCompanion(input: UpsertCompanionRequest): TravelCompanion = api.createCompanion(input)
    suspend fun updateCompanion(id: String, input: UpsertCompanionRequest): TravelCompanion = api.updateCompanion(id, input)
    suspend fun deleteCompanion(id: String) {
        api.deleteCompanion(id)
    }
    suspend fun participants(bookingId: String): List<BookingParticipant> = api.participants(bookingId)
    suspend fun createParticipant(bookingId: String, input: UpsertParticipantRequest): BookingParticipant = api.createParticipant(bookingId, input)
    suspend fun updateParticipant(bookingId: String, participantId: String, input: UpsertParticipantRequest): BookingParticipant = api.updateParticipant(bookingId, participantId, input)
    /**
     * Both ids are needed because participants are addressed under their booking.
     */
    suspend fun deleteParticipant(bookingId: String, participantId: String) {
        api.deleteParticipant(bookingId, participantId)
    }
    /**
     * Defaults to compact = true, so callers get the compact form unless they pass false.
     */
    suspend fun listingInquiries(compact: Boolean = true): List<ListingInquiry> = api.listingInquiries(compact)
    suspend fun listingInquiry(id: String): ListingInquiry = api.listingInquiry(id)

    suspend fun createListingInquiry(listingId: String, body: String, captchaToken: String): ListingInquiry = api.createListingInquiry(listingId, body, captchaToken)
    suspend fun sendListingInquiry(id: String, body: String): ListingInquiryMessage = api.sendListingInquiry(id, body)
    suspend fun notifications() = api.notifications()

    suspend fun markNotificationRead(id: String) {
        api.markNotificationRead(id)
    }
    /**
     * Unlike markNotificationRead, this takes no id and applies to all notifications in one call.
     */
    suspend fun markAllNotificationsRead() {
        api.markAllNotificationsRead()
    }

    companion object {
        /**
         * Login compares roles by exact, case-sensitive string match against these five values.
         */
        private val CLIENT_ROLES = setOf("client", "corp_client", "corp_travel_manager", "corp_approver", "corp_finance")
    }
}
