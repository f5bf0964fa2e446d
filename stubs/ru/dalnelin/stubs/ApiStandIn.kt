/*
 * Serves each request in turn under the instance's lock: dispatch hands it to route, which drops
 * the first path segment, matches the rest against fixed patterns with "*" wildcards, and sends
 * any path it does not match to the signed-in client branch, which first looks up the bearer token
 * and its expiry. Any handler can stop a request by throwing Refusal through refuse, and dispatch
 * turns that into a JSON body with error and message fields and the given status. Records are
 * read-only JsonObjects in named lists, so each change builds a new object and update puts it back
 * in the list at the same index. Tokens issued by login, refresh, registration, recovery and
 * support live in separate maps, and some are single-use because they are removed when redeemed.
 * The websocket callbacks take the same lock before they touch the socket lists that
 * addSupportMessage sends snapshots to.
 */
package ru.dalnelin.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Headers
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stand-in for the Dalnelin API server, which cannot be had here. An okhttp3 MockWebServer whose
 * Dispatcher serves the endpoints that DalnelinApi calls over in-memory state: accounts with
 * access and refresh tokens that expire, consents, the public catalog with its filters and paging
 * headers, bookings, chat, participants, companions, documents (multipart), inquiries,
 * notifications, push devices, support tickets with a websocket that pushes ticket snapshots, and
 * one-colour placeholder images for the media its listings name. The starting data comes from a
 * JSON file (stubs/api-data.json, or the path in the system property dalnelin.stubData). What a
 * real server would e-mail (verification and recovery links) is printed.
 */
class ApiStandIn(private val dataFile: File = File(System.getProperty("dalnelin.stubData", "stubs/api-data.json"))) : Dispatcher() {
    private val json = Json { ignoreUnknownKeys = true }
    private lateinit var db: MutableMap<String, MutableList<JsonObject>>
    private lateinit var settings: JsonObject
    private val accessTokens = mutableMapOf<String, Pair<String, Instant>>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val verifyTokens = mutableMapOf<String, String>()
    private val resetTokens = mutableMapOf<String, String>()
    private val consentSessions = mutableMapOf<String, MutableSet<String>>()
    private val socketTokens = mutableMapOf<String, String>()
    private val sockets = mutableMapOf<String, MutableList<WebSocket>>()
    private val uploads = mutableMapOf<String, Pair<String, ByteArray>>()
    private var counter = 0
    val server = MockWebServer().also { it.dispatcher = this }
    val baseUrl: String get() = "http://localhost:${server.port}"

    /** Links that the stand-in "sent by e-mail", newest last. */
    val mail = mutableListOf<String>()

    init {
        reset()
    }

    /** Back to the data file's state: every record, token and socket of earlier calls is dropped. */
    @Synchronized
    fun reset() {
        val seed = json.parseToJsonElement(dataFile.readText()).jsonObject
        db = seed.filterValues { it is JsonArray }.mapValues { (_, v) -> v.jsonArray.map { it.jsonObject }.toMutableList() }.toMutableMap()
        settings = seed["settings"]?.jsonObject ?: JsonObject(emptyMap())
        listOf(accessTokens, refreshTokens, verifyTokens, resetTokens, consentSessions, socketTokens, uploads).forEach { it.clear() }
        sockets.values.flatten().forEach { it.cancel() }
        sockets.clear()
        mail.clear()
    }

    fun start(): ApiStandIn = apply { server.start(InetAddress.getByName("localhost"), 0) }

    /** Lets the clock pass every access token's expiry; with refresh too, every session ends. */
    @Synchronized
    fun expireSessions(refreshToo: Boolean = false) {
        accessTokens.replaceAll { _, (user, _) -> user to Instant.EPOCH }
        if (refreshToo) refreshTokens.clear()
    }

    @Synchronized
    fun records(collection: String): List<JsonObject> = db[collection].orEmpty().toList()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (failure: Refusal) {
        error(failure.status, failure.code, failure.text)
    }

    private class Refusal(val status: Int, val code: String, val text: String = "") : RuntimeException(code)

    private fun refuse(status: Int, code: String, text: String = ""): Nothing = throw Refusal(status, code, text)

    private fun error(status: Int, code: String, text: String = "") =
        respond(JsonObject(mapOf("error" to JsonPrimitive(code), "message" to JsonPrimitive(text))), status)

    private fun respond(body: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
            .apply { headers.forEach { (name, value) -> setHeader(name, value) } }
            .setBody(body.toString())

    private val ok get() = respond(obj("ok" to true))

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: refuse(400, "bad_request")
        val path = url.encodedPath.split('/').filter { it.isNotEmpty() }.map { java.net.URLDecoder.decode(it, "UTF-8") }
        val method = request.method.orEmpty()
        val body by lazy { request.body.readUtf8().let { if (it.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(it).jsonObject } }
        val p = path.drop(1)
        fun at(vararg parts: String) = p.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        return when {
            p.firstOrNull() == "media" -> media(url.encodedPath)
            at("auth", "login") -> login(body)
            at("auth", "refresh") -> refresh(body)
            at("auth", "logout") -> logout(body)
            at("auth", "register") -> register(body)
            at("auth", "email", "resend") -> resend(body)
            at("auth", "email", "verify") -> verify(body)
            at("auth", "password-recovery", "request") -> recoveryRequest(body)
            at("auth", "password-recovery", "confirm") -> recoveryConfirm(body)
            at("public", "consents", "events") -> consentEvent(body)
            at("public", "home") -> respond(home())
            at("public", "categories") -> respond(JsonArray(records("categories")))
            at("public", "pages") -> respond(JsonArray(published("pages").filter { url.queryParameter("footer") != "1" || it.bool("show_in_footer") }))
            at("public", "listings") -> listings(url)
            at("public", "listings", "*") -> respond(listing(p[2]))
            at("public", "support", "ws") -> socket(request)
            p.take(2) == listOf("public", "support") -> publicSupport(method, p.drop(3), request) { body }
            else -> client(method, p, url, request) { body }
        }
    }

    // Accounts

    private fun captcha(body: JsonObject) {
        if (body.str("captcha_token").isBlank()) refuse(400, "captcha_token_required")
    }

    private fun user(email: String) = db.getValue("users").firstOrNull { it.str("email") == email.trim().lowercase() }

    private fun tokens(user: JsonObject): JsonObject {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        val expires = Instant.now().plusSeconds(settings["access_ttl_seconds"]?.jsonPrimitive?.longOrNull ?: 900)
        accessTokens[access] = user.str("id") to expires
        refreshTokens[refresh] = user.str("id")
        val me = listOf("id", "email", "role", "full_name", "phone").associateWith { user[it] ?: JsonPrimitive("") }
        return obj("access_token" to access, "refresh_token" to refresh, "expires_at" to expires.toString(), "user" to JsonObject(me))
    }

    private fun login(body: JsonObject): MockResponse {
        captcha(body)
        val user = user(body.str("email"))
        if (user == null || user.str("password") != body.str("password")) refuse(401, "login_failed")
        if (!user.bool("verified")) refuse(403, "email_not_verified", "Подтвердите e-mail по ссылке из письма.")
        return respond(tokens(user))
    }

    private fun refresh(body: JsonObject): MockResponse {
        val userId = refreshTokens.remove(body.str("refresh_token")) ?: refuse(401, "refresh_token_invalid")
        return respond(tokens(find("users", userId)))
    }

    private fun logout(body: JsonObject): MockResponse {
        refreshTokens.remove(body.str("refresh_token"))
        accessTokens.remove(body.str("access_token"))
        return ok
    }

    private fun requiredCodes() = records("consents").filter { it.bool("required") }.map { it.str("code") }

    private fun consentEvent(body: JsonObject): MockResponse {
        val session = body.str("session_id").ifBlank { refuse(400, "session_required") }
        val accepted = consentSessions.getOrPut(session) { mutableSetOf() }
        val code = body.str("consent_code")
        if (records("consents").none { it.str("code") == code }) refuse(400, "unknown_consent")
        if (body.str("action") == "accepted") accepted += code else accepted -= code
        val complete = accepted.containsAll(requiredCodes())
        return respond(
            obj(
                "accepted_codes" to accepted.toList(),
                "required_codes" to requiredCodes(),
                "complete" to complete,
                "proof_id" to if (complete) "proof-$session" else "",
            ),
        )
    }

    private fun sendMail(email: String, link: String) {
        mail += link
        println("[api-stand-in] e-mail to $email: $link")
    }

    private fun site() = settings["site_base_url"]?.jsonPrimitive?.contentOrNull ?: "https://lk.client-app.example"

    private fun register(body: JsonObject): MockResponse {
        captcha(body)
        val session = body.str("consent_session_id")
        val accepted = consentSessions[session].orEmpty()
        if (body.str("consent_proof_id") != "proof-$session" || !accepted.containsAll(requiredCodes())) {
            refuse(400, "legal_consents_outdated")
        }
        val email = body.str("email").trim().lowercase()
        if (!email.contains('@')) refuse(400, "invalid_email", "Укажите корректный e-mail.")
        if (user(email) != null) refuse(409, "email_taken", "Аккаунт с таким e-mail уже есть.")
        if (body.str("password").length < 8) refuse(400, "weak_password", "Пароль должен быть не короче 8 символов.")
        val versions = records("consents").filter { it.str("code") in accepted }.associate { it.str("code") to it["version"]!! }
        val id = next("u")
        db.getValue("users") += obj(
            "id" to id, "email" to email, "password" to body.str("password"), "role" to "client",
            "full_name" to "", "phone" to "", "verified" to false, "accepted_consents" to JsonObject(versions),
        )
        return respond(obj("ok" to true, "status" to "pending_email_verification", "verification_expires_at" to verificationLink(id, email)))
    }

    private fun verificationLink(userId: String, email: String): String {
        val token = "ev-" + UUID.randomUUID()
        verifyTokens[token] = userId
        sendMail(email, "${site()}/verify-email#$token")
        return Instant.now().plusSeconds(86400).toString()
    }

    private fun resend(body: JsonObject): MockResponse {
        captcha(body)
        val user = user(body.str("email"))
        if (user != null && !user.bool("verified")) verificationLink(user.str("id"), user.str("email"))
        return respond(obj("ok" to true, "status" to "pending_email_verification"))
    }

    private fun verify(body: JsonObject): MockResponse {
        val userId = verifyTokens.remove(body.str("token")) ?: refuse(400, "verification_token_invalid", "Ссылка подтверждения недействительна или устарела.")
        update("users", userId) { it.with("verified" to true) }
        return respond(obj("ok" to true, "status" to "verified"))
    }

    private fun recoveryRequest(body: JsonObject): MockResponse {
        captcha(body)
        user(body.str("email"))?.let { user ->
            val token = "pr-" + UUID.randomUUID()
            resetTokens[token] = user.str("id")
            sendMail(user.str("email"), "${site()}/reset-password#$token")
        }
        return respond(obj("ok" to true, "delivery" to "queued"))
    }

    private fun recoveryConfirm(body: JsonObject): MockResponse {
        captcha(body)
        if (body.str("password").length < 8) refuse(400, "weak_password", "Пароль должен быть не короче 8 символов.")
        val userId = resetTokens.remove(body.str("token")) ?: refuse(400, "reset_token_invalid", "Ссылка для смены пароля недействительна или устарела.")
        update("users", userId) { it.with("password" to body.str("password")) }
        refreshTokens.values.removeAll { it == userId }
        return ok
    }

    // Public catalog

    private fun published(collection: String) = records(collection).filter { it.str("status").ifBlank { "published" } == "published" }

    private fun primaryImage(listing: JsonObject): String {
        val media = listing["media"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        val primary = media.firstOrNull { it.bool("is_primary") } ?: media.firstOrNull()
        return primary?.str("thumbnail_url")?.ifBlank { primary.str("url") } ?: listing.str("img")
    }

    private fun preview(listing: JsonObject) = listing.pick(
        "id", "listing_id", "slug", "title", "summary", "city", "price_per_day", "price_unit", "rating", "category", "status", "updated_at",
    ).with("img" to primaryImage(listing))

    private fun home(): JsonObject {
        val listings = published("listings")
        val byCity = listings.groupBy { it.str("city") }.entries.sortedByDescending { it.value.size }.take(6)
        return obj(
            "counts" to JsonObject(listings.groupingBy { it.str("category") }.eachCount().mapValues { JsonPrimitive(it.value) }),
            "popular_directions" to byCity.map { (city, items) -> obj("city" to city, "count" to items.size, "cover" to preview(items.first())) },
            "water_sections" to records("sections").map { section ->
                val items = listings.filter { it.str("category") == "water" && it.str("type_key") == section.str("key") }
                section.with("count" to items.size, "cover" to items.firstOrNull()?.let(::preview), "items" to items.take(4).map(::preview))
            },
        )
    }

    private fun listings(url: okhttp3.HttpUrl): MockResponse {
        fun param(name: String) = url.queryParameter(name).orEmpty().trim().lowercase()
        val matching = published("listings").filter { listing ->
            (param("category").isBlank() || listing.str("category") == param("category")) &&
                (param("vessel").isBlank() || listing.str("type_key") == param("vessel")) &&
                (param("q").isBlank() || listOf("title", "summary", "description").any { listing.str(it).lowercase().contains(param("q")) }) &&
                (param("location").isBlank() || listOf("city", "location").any { listing.str(it).lowercase().contains(param("location")) })
        }
        val limit = (url.queryParameter("limit")?.toIntOrNull() ?: 24).coerceIn(1, 96)
        val offset = (url.queryParameter("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val page = matching.drop(offset).take(limit).map { if (url.queryParameter("compact") == "1") it.without("description", "specs") else it }
        return respond(
            JsonArray(page),
            headers = mapOf(
                "X-Total-Count" to "${matching.size}",
                "X-Limit" to "$limit",
                "X-Offset" to "$offset",
                "X-Has-More" to "${offset + page.size < matching.size}",
            ),
        )
    }

    private fun listing(reference: String) = published("listings").firstOrNull { l ->
        listOf("slug", "id", "listing_id").any { l.str(it) == reference }
    } ?: refuse(404, "listing_not_found")

    private fun media(path: String): MockResponse {
        uploads[path]?.let { (type, bytes) -> return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes)) }
        val image = BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB)
        val colour = 0x305060 + (path.hashCode() and 0x7F7F7F)
        for (x in 0 until 64) for (y in 0 until 40) image.setRGB(x, y, colour)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setHeader("Cache-Control", "max-age=3600").setBody(Buffer().write(png))
    }

    // Support

    private fun ticketView(ticket: JsonObject, viewer: String): JsonObject {
        val messages = ticket["messages"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        return ticket.without("user_id", "access_token").with(
            "messages" to messages.map { it.with("mine" to (it.str("author_type") == viewer)) },
            "message_count" to messages.size,
            "last_message_at" to messages.lastOrNull()?.str("created_at").orEmpty(),
        )
    }

    private fun newTicket(owner: Pair<String, String>, channel: String, subject: String, message: String, author: String, extra: Map<String, Any?>) : JsonObject {
        if (message.isBlank()) refuse(400, "message_required", "Напишите сообщение.")
        val ticket = obj(
            "id" to next("s"), owner.first to owner.second, "subject" to subject, "status" to "open", "channel" to channel,
            "created_at" to Instant.now().toString(), "messages" to listOf(supportMessage(author, message)),
        ).with(*extra.toList().toTypedArray())
        db.getOrPut("support_tickets") { mutableListOf() } += ticket
        return ticket
    }

    private fun supportMessage(author: String, text: String) =
        obj("id" to next("sm"), "author_type" to author, "author_name" to "", "message" to text.trim(), "created_at" to Instant.now().toString())

    private fun addSupportMessage(ticketId: String, author: String, text: String): JsonObject {
        if (text.isBlank()) refuse(400, "message_required", "Напишите сообщение.")
        val ticket = update("support_tickets", ticketId) { t ->
            t.with("messages" to t["messages"]!!.jsonArray + supportMessage(author, text), "status" to "open")
        }
        sockets[ticketId].orEmpty().forEach { socket -> socket.send(ticketView(ticket, author).toString()) }
        return ticket
    }

    private fun socketToken(ticketId: String): MockResponse {
        val token = "ws-" + UUID.randomUUID()
        socketTokens[token] = ticketId
        return respond(obj("websocket_token" to token))
    }

    private fun socket(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Sec-WebSocket-Protocol").orEmpty().removePrefix("dalnelin.support.")
        val ticketId = socketTokens[token] ?: refuse(401, "socket_token_invalid")
        val viewer = if (find("support_tickets", ticketId).str("channel") == "public_site") "guest" else "client"
        return MockResponse().setHeader("Sec-WebSocket-Protocol", "dalnelin.support.$token").withWebSocketUpgrade(
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(this@ApiStandIn) {
                        sockets.getOrPut(ticketId) { mutableListOf() } += webSocket
                        webSocket.send(ticketView(find("support_tickets", ticketId), viewer).toString())
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    synchronized(this@ApiStandIn) { sockets[ticketId]?.remove(webSocket) }
                    webSocket.close(1000, null)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    synchronized(this@ApiStandIn) { sockets[ticketId]?.remove(webSocket) }
                }
            },
        )
    }

    private fun publicSupport(method: String, rest: List<String>, request: RecordedRequest, body: () -> JsonObject): MockResponse {
        if (rest.isEmpty() && method == "POST") {
            val input = body()
            captcha(input)
            if (input.str("name").isBlank() || !input.str("email").contains('@')) refuse(400, "contact_required", "Укажите имя и e-mail.")
            if (!input.bool("personal_data_consent")) refuse(400, "personal_data_consent_required", "Нужно согласие на обработку персональных данных.")
            val access = "st-" + UUID.randomUUID()
            val ticket = newTicket(
                "guest_email" to input.str("email"), "public_site", input.str("subject"), input.str("message"), "guest",
                mapOf("access_token" to access, "guest_name" to input.str("name"), "guest_phone" to input.str("phone")),
            )
            val socket = "ws-" + UUID.randomUUID()
            socketTokens[socket] = ticket.str("id")
            return respond(obj("ticket" to ticketView(ticket, "guest"), "access_token" to access, "websocket_token" to socket))
        }
        val ticket = find("support_tickets", rest.firstOrNull().orEmpty())
        if (ticket.str("access_token").isBlank() || ticket.str("access_token") != request.getHeader("X-Dalnelin-Support-Token")) {
            refuse(403, "support_token_invalid")
        }
        return when (rest.drop(1)) {
            emptyList<String>() -> respond(ticketView(ticket, "guest"))
            listOf("messages") -> respond(ticketView(addSupportMessage(ticket.str("id"), "guest", body().str("message")), "guest"))
            listOf("socket-token") -> socketToken(ticket.str("id"))
            else -> refuse(404, "not_found")
        }
    }

    // Signed-in client

    private fun client(method: String, p: List<String>, url: okhttp3.HttpUrl, request: RecordedRequest, body: () -> JsonObject): MockResponse {
        val bearer = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        val (userId, expires) = accessTokens[bearer] ?: refuse(401, "unauthorized")
        if (expires.isBefore(Instant.now())) refuse(401, "token_expired")
        val me = find("users", userId)
        fun at(vararg parts: String) = p.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        return when {
            at("users", "consents") && method == "GET" -> respond(JsonArray(consents(me)))
            at("users", "consents", "*") -> acceptConsent(me, p[2])
            p.firstOrNull() != "client" -> refuse(404, "not_found")
            at("client", "summary") -> respond(summary(me))
            at("client", "listings") -> respond(JsonArray(published("listings")))
            at("client", "bookings") && method == "GET" -> respond(JsonArray(owned("bookings", userId).map(::bookingView)))
            at("client", "bookings") -> createBooking(me, body())
            p.getOrNull(1) == "bookings" -> booking(method, me, p.drop(2), body)
            at("client", "companions") && method == "GET" -> respond(JsonArray(owned("companions", userId)))
            p.getOrNull(1) == "companions" -> person("companions", method, p.getOrNull(2), body, mapOf("user_id" to userId))
            at("client", "documents") && method == "GET" -> respond(JsonArray(owned("documents", userId).map(::documentView)))
            at("client", "documents") -> upload(userId, request)
            at("client", "document-types") -> respond(JsonArray(records("document_types")))
            p.getOrNull(1) == "listing-inquiries" -> inquiries(method, me, p.drop(2), url, body)
            at("client", "notifications") -> notifications(userId, url.queryParameter("limit")?.toIntOrNull() ?: 50)
            at("client", "notifications", "read-all") -> {
                owned("notifications", userId).forEach { n -> update("notifications", n.str("id")) { it.with("read" to true) } }
                ok
            }
            at("client", "notifications", "*", "read") -> {
                mine("notifications", p[2], userId)
                update("notifications", p[2]) { it.with("read" to true) }
                ok
            }
            at("client", "push", "devices") -> {
                val input = body()
                if (input.str("target").isBlank()) refuse(400, "push_target_required")
                val device = obj("id" to next("pd"), "user_id" to userId, "enabled" to true)
                    .with(*input.pick("provider", "target", "platform", "device_name", "app_version", "locale").toList().toTypedArray())
                db.getOrPut("push_devices") { mutableListOf() } += device
                respond(device.without("user_id", "target"))
            }
            at("client", "push", "devices", "*") -> {
                mine("push_devices", p[3], userId)
                update("push_devices", p[3]) { it.with("enabled" to false) }
                ok
            }
            at("client", "support") -> respond(JsonArray(owned("support_tickets", userId).map { ticketView(it, "client") }))
            at("client", "support", "tickets") -> {
                val input = body()
                val ticket = newTicket("user_id" to userId, "client_portal", input.str("subject"), input.str("message"), "client", emptyMap())
                val token = "ws-" + UUID.randomUUID()
                socketTokens[token] = ticket.str("id")
                respond(obj("ticket" to ticketView(ticket, "client"), "access_token" to "", "websocket_token" to token))
            }
            at("client", "support", "tickets", "*") -> respond(ticketView(mine("support_tickets", p[3], userId), "client"))
            at("client", "support", "tickets", "*", "messages") -> {
                mine("support_tickets", p[3], userId)
                respond(ticketView(addSupportMessage(p[3], "client", body().str("message")), "client"))
            }
            at("client", "support", "tickets", "*", "socket-token") -> {
                mine("support_tickets", p[3], userId)
                socketToken(p[3])
            }
            else -> refuse(404, "not_found")
        }
    }

    private fun consents(me: JsonObject): List<JsonObject> {
        val accepted = me["accepted_consents"]?.jsonObject ?: JsonObject(emptyMap())
        return records("consents").map { consent ->
            val version = consent["version"]?.jsonPrimitive?.intOrNull ?: 1
            consent.pick("code", "required", "version").with(
                "accepted" to (accepted[consent.str("code")]?.jsonPrimitive?.intOrNull == version),
                "updated_at" to consent.str("updated_at"),
            )
        }
    }

    private fun acceptConsent(me: JsonObject, code: String): MockResponse {
        val consent = records("consents").firstOrNull { it.str("code") == code } ?: refuse(404, "unknown_consent")
        val accepted = (me["accepted_consents"]?.jsonObject ?: JsonObject(emptyMap())) + (code to consent["version"]!!)
        val user = update("users", me.str("id")) { it.with("accepted_consents" to JsonObject(accepted)) }
        return respond(consents(user).first { it.str("code") == code })
    }

    private fun summary(me: JsonObject): JsonObject {
        val userId = me.str("id")
        val bookings = owned("bookings", userId).map(::bookingView)
        val active = bookings.filter { it.str("status") in ACTIVE }
        val booked = bookings.filter { it.str("status") != "cancelled" }.sumOf { it.long("total_amount") }
        val paid = bookings.filter { it.str("status") != "cancelled" }.sumOf { it.long("paid_amount") }
        val bookingIds = bookings.map { it.str("id") }
        return obj(
            "me" to me.pick("id", "email", "role", "full_name", "phone"),
            "active_bookings" to active.size,
            "upcoming_trips" to active.count { it.str("status") == "confirmed" && it.str("start_at") >= LocalDate.now().toString() },
            "balance_due" to booked - paid,
            "finance" to obj(
                "total_booked" to booked,
                "total_paid" to paid,
                "awaiting_payment" to booked - paid,
                "deposit_reserved" to active.sumOf { it.long("deposit_amount") },
                "active_partner_count" to active.map { it.str("partner_org_name") }.distinct().size,
            ),
            "bookings" to bookings,
            "documents" to owned("documents", userId).map(::documentView),
            "companions" to owned("companions", userId),
            "participants" to records("participants").filter { it.str("booking_id") in bookingIds },
            "support" to owned("support_tickets", userId).map { ticketView(it, "client") },
        )
    }

    private fun bookingView(booking: JsonObject): JsonObject {
        val listing = records("listings").firstOrNull { it.str("id") == booking.str("listing_id") } ?: JsonObject(emptyMap())
        val unread = records("chat").count { it.str("booking_id") == booking.str("id") && it.str("author_side") != "client" && !it.bool("read") }
        return booking.without("user_id").with(
            "listing_title" to listing.str("title"),
            "listing_slug" to listing.str("slug"),
            "partner_org_name" to listing.str("partner_org_name"),
            "category" to listing.str("category"),
            "city" to listing.str("city"),
            "location" to listing.str("location"),
            "image" to primaryImage(listing),
            "contact_options" to (listing["contact_options"] ?: JsonObject(emptyMap())),
            "unread_messages" to unread,
        )
    }

    private fun event(bookingId: String, type: String, title: String) {
        db.getOrPut("timeline") { mutableListOf() } +=
            obj("id" to next("te"), "booking_id" to bookingId, "type" to type, "title" to title, "occurred_at" to Instant.now().toString())
    }

    private fun notify(userId: String, title: String, body: String, link: String) {
        db.getOrPut("notifications") { mutableListOf() } += obj(
            "id" to next("n"), "user_id" to userId, "title" to title, "body" to body, "deep_link" to link,
            "read" to false, "created_at" to Instant.now().toString(),
        )
    }

    private fun createBooking(me: JsonObject, input: JsonObject): MockResponse {
        captcha(input)
        owned("bookings", me.str("id")).firstOrNull { it.str("request_id") == input.str("request_id") }?.let { return respond(bookingView(it)) }
        val listing = listing(input.str("listing_id"))
        val start = runCatching { LocalDate.parse(input.str("start_at")) }.getOrNull()
        val end = runCatching { LocalDate.parse(input.str("end_at")) }.getOrNull()
        if (start == null || end == null || end.isBefore(start)) refuse(400, "invalid_dates", "Укажите даты поездки.")
        if (!listOf("offer_accepted", "personal_data_consent_accepted", "privacy_policy_accepted").all { input.bool(it) }) {
            refuse(400, "consents_required", "Примите оферту, политику и согласие на обработку данных.")
        }
        val days = end.toEpochDay() - start.toEpochDay() + 1
        val booking = obj(
            "id" to next("b"), "user_id" to me.str("id"), "listing_id" to listing.str("id"), "request_id" to input.str("request_id"),
            "status" to "new", "start_at" to start.toString(), "end_at" to end.toString(), "created_at" to Instant.now().toString(),
            "participants" to (input["participants"]?.jsonPrimitive?.intOrNull ?: 1), "kids" to (input["kids"]?.jsonPrimitive?.intOrNull ?: 0),
            "total_amount" to listing.long("price_per_day") * days, "deposit_amount" to listing.long("deposit_amount"), "paid_amount" to 0,
            "notes" to input.str("comment"),
        )
        db.getValue("bookings") += booking
        event(booking.str("id"), "created", "Заявка создана")
        notify(me.str("id"), "Заявка отправлена", "${listing.str("title")}: владелец ответит в ближайшее время.", "/bookings/${booking.str("id")}")
        return respond(bookingView(booking))
    }

    private fun booking(method: String, me: JsonObject, rest: List<String>, body: () -> JsonObject): MockResponse {
        val booking = find("bookings", rest.firstOrNull().orEmpty())
        if (booking.str("user_id") != me.str("id")) refuse(403, "booking_out_of_client_scope")
        val id = booking.str("id")
        val chatEnabled = bookingView(booking)["contact_options"]!!.jsonObject.bool("chat_enabled")
        return when (rest.drop(1)) {
            listOf("timeline") -> respond(JsonArray(records("timeline").filter { it.str("booking_id") == id }))
            listOf("cancel") -> {
                if (booking.str("status") !in CANCELLABLE) refuse(409, "booking_not_cancellable", "Эту заявку уже нельзя отменить.")
                val cancelled = update("bookings", id) { it.with("status" to "cancelled") }
                event(id, "cancelled", "Заявка отменена клиентом")
                respond(bookingView(cancelled))
            }
            listOf("chat"), listOf("chat", "read") -> {
                if (!chatEnabled) refuse(403, "booking_chat_disabled")
                when {
                    rest.size == 3 -> {
                        records("chat").filter { it.str("booking_id") == id }.forEach { m -> update("chat", m.str("id")) { it.with("read" to true) } }
                        ok
                    }
                    method == "POST" -> {
                        val text = body().str("body").trim()
                        if (text.isBlank()) refuse(400, "message_required", "Напишите сообщение.")
                        val message = obj(
                            "id" to next("m"), "booking_id" to id, "author_side" to "client", "author_role" to "client",
                            "author_name" to me.str("full_name"), "body" to text, "created_at" to Instant.now().toString(),
                        )
                        db.getOrPut("chat") { mutableListOf() } += message
                        respond(message.with("mine" to true))
                    }
                    else -> respond(JsonArray(records("chat").filter { it.str("booking_id") == id }.map { it.with("mine" to (it.str("author_side") == "client")) }))
                }
            }
            listOf("participants") ->
                if (method == "GET") {
                    respond(JsonArray(records("participants").filter { it.str("booking_id") == id }))
                } else {
                    person("participants", method, null, body, mapOf("booking_id" to id))
                }
            else -> if (rest.getOrNull(1) == "participants" && rest.size == 3) {
                person("participants", method, rest[2], body, mapOf("booking_id" to id))
            } else {
                refuse(404, "not_found")
            }
        }
    }

    /** Companions and participants: create (id null), update (PUT) or delete one record of its owner. */
    private fun person(collection: String, method: String, id: String?, body: () -> JsonObject, owner: Map<String, String>): MockResponse {
        if (id != null) {
            val record = find(collection, id)
            if (owner.any { (key, value) -> record.str(key) != value }) refuse(403, "out_of_scope")
            if (method == "DELETE") {
                db.getValue(collection).removeAll { it.str("id") == id }
                return ok
            }
        }
        val input = body()
        if (input.str("full_name").isBlank()) refuse(400, "full_name_required", "Укажите ФИО.")
        val now = Instant.now().toString()
        val fields = input.pick("full_name", "date_of_birth", "relationship", "default_role", "role", "companion_id").with(
            "data_permission_confirmed_at" to if (input["data_permission_confirmed"]?.jsonPrimitive?.booleanOrNull == false) "" else input.str("data_permission_occurred_at"),
            "updated_at" to now,
        )
        if (id != null) return respond(update(collection, id) { it.with(*fields.toList().toTypedArray()) })
        val record = obj("id" to next(collection.take(2)), "status" to "active", "created_at" to now)
            .with(*owner.toList().toTypedArray()).with(*fields.toList().toTypedArray())
        db.getOrPut(collection) { mutableListOf() } += record
        return respond(record)
    }

    private fun documentView(document: JsonObject): JsonObject {
        val subject = when (document.str("subject_type")) {
            "companion" -> records("companions").firstOrNull { it.str("id") == document.str("companion_id") }?.str("full_name")
            "participant" -> records("participants").firstOrNull { it.str("id") == document.str("participant_id") }?.str("full_name")
            "booking" -> records("bookings").firstOrNull { it.str("id") == document.str("booking_id") }?.let { bookingView(it).str("listing_title") }
            else -> "Владелец аккаунта"
        }
        return document.without("user_id").with("subject_name" to subject.orEmpty())
    }

    private fun upload(userId: String, request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isBlank()) refuse(400, "multipart_required")
        val fields = mutableMapOf<String, String>()
        var file: Triple<String, String, ByteArray>? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (filename != null) {
                    file = Triple(filename, part.headers["Content-Type"].orEmpty(), part.body.readByteArray())
                } else {
                    fields[name] = part.body.readUtf8()
                }
            }
        }
        val (filename, type, bytes) = file ?: refuse(400, "file_required", "Выберите файл.")
        if (bytes.isEmpty() || bytes.size > 25 * 1024 * 1024) refuse(400, "file_size", "Документ должен быть не больше 25 МБ.")
        if (records("document_types").none { it.str("kind") == fields["kind"] }) refuse(400, "unknown_document_kind", "Выберите тип документа.")
        val id = next("d")
        uploads["/v1/media/documents/$id"] = type to bytes
        val document = obj(
            "id" to id, "user_id" to userId, "title" to fields["title"].orEmpty(), "kind" to fields["kind"].orEmpty(), "status" to "pending",
            "url" to "/v1/media/documents/$id", "created_at" to Instant.now().toString(), "original_filename" to filename,
            "content_type" to type, "size_bytes" to bytes.size, "subject_type" to fields["subject_type"].orEmpty(),
            "booking_id" to fields["booking_id"].orEmpty(), "participant_id" to fields["participant_id"].orEmpty(),
            "companion_id" to fields["companion_id"].orEmpty(), "bundle_id" to fields["bundle_id"].orEmpty(),
            "slot_key" to fields["slot_key"].orEmpty(), "page_number" to (fields["page_number"]?.toIntOrNull() ?: 0),
            "bundle_complete" to (fields["bundle_complete"] == "true"),
        )
        db.getOrPut("documents") { mutableListOf() } += document
        return respond(documentView(document))
    }

    private fun inquiryView(inquiry: JsonObject, withMessages: Boolean): JsonObject {
        val listing = records("listings").firstOrNull { it.str("id") == inquiry.str("listing_id") } ?: JsonObject(emptyMap())
        val messages = inquiry["messages"]?.jsonArray?.map { it.jsonObject }.orEmpty()
            .map { it.with("mine" to (it.str("author_side") == "client")) }
        return inquiry.without("user_id", "messages", "request_id").with(
            "listing_slug" to listing.str("slug"), "listing_title" to listing.str("title"), "listing_image" to primaryImage(listing),
            "partner_org_name" to listing.str("partner_org_name"), "source" to "client_app", "author_type" to "client",
            "unread_messages" to messages.count { !it.bool("mine") && !it.bool("read") },
            "last_message_preview" to messages.lastOrNull()?.str("body").orEmpty().take(120),
            "last_message_at" to messages.lastOrNull()?.str("created_at").orEmpty(),
            "messages" to if (withMessages) messages else emptyList(),
        )
    }

    private fun inquiryMessage(me: JsonObject, text: String) = obj(
        "id" to next("im"), "author_side" to "client", "author_type" to "client", "author_name" to me.str("full_name"),
        "source" to "client_app", "body" to text.trim(), "created_at" to Instant.now().toString(),
    )

    private fun inquiries(method: String, me: JsonObject, rest: List<String>, url: okhttp3.HttpUrl, body: () -> JsonObject): MockResponse {
        val userId = me.str("id")
        if (rest.isEmpty() && method == "GET") {
            return respond(JsonArray(owned("inquiries", userId).map { inquiryView(it, url.queryParameter("compact") != "1") }))
        }
        if (rest.isEmpty()) {
            val input = body()
            captcha(input)
            owned("inquiries", userId).firstOrNull { it.str("request_id") == input.str("request_id") }
                ?.let { return respond(obj("conversation" to inquiryView(it, true), "guest_access_token" to "")) }
            val listing = listing(input.str("listing_id"))
            if (input.str("body").trim().length !in 2..2000) refuse(400, "message_length", "Напишите вопрос владельцу.")
            val inquiry = obj(
                "id" to next("i"), "user_id" to userId, "listing_id" to listing.str("id"), "request_id" to input.str("request_id"),
                "created_at" to Instant.now().toString(), "messages" to listOf(inquiryMessage(me, input.str("body"))),
            )
            db.getOrPut("inquiries") { mutableListOf() } += inquiry
            return respond(obj("conversation" to inquiryView(inquiry, true), "guest_access_token" to ""))
        }
        val inquiry = mine("inquiries", rest[0], userId)
        if (rest.size == 1) {
            val read = update("inquiries", inquiry.str("id")) { i ->
                i.with("messages" to i["messages"]!!.jsonArray.map { it.jsonObject.with("read" to true) })
            }
            return respond(inquiryView(read, true))
        }
        val text = body().str("body")
        if (text.isBlank()) refuse(400, "message_required", "Напишите сообщение.")
        val message = inquiryMessage(me, text)
        update("inquiries", inquiry.str("id")) { it.with("messages" to it["messages"]!!.jsonArray + message) }
        return respond(message.with("mine" to true))
    }

    private fun notifications(userId: String, limit: Int): MockResponse {
        val all = owned("notifications", userId).sortedByDescending { it.str("created_at") }
        return respond(obj("items" to all.take(limit.coerceIn(1, 100)).map { it.without("user_id") }, "unread_count" to all.count { !it.bool("read") }))
    }

    // State helpers

    private fun next(prefix: String) = "$prefix${++counter}-${UUID.randomUUID().toString().take(6)}"

    private fun find(collection: String, id: String) =
        records(collection).firstOrNull { it.str("id") == id } ?: refuse(404, "not_found", "Запрошенные данные не найдены.")

    private fun owned(collection: String, userId: String) = records(collection).filter { it.str("user_id") == userId }

    private fun mine(collection: String, id: String, userId: String) =
        find(collection, id).also { if (it.str("user_id") != userId) refuse(403, "out_of_scope") }

    private fun update(collection: String, id: String, change: (JsonObject) -> JsonObject): JsonObject {
        val list = db.getValue(collection)
        val index = list.indexOfFirst { it.str("id") == id }.also { if (it < 0) refuse(404, "not_found") }
        return change(list[index]).also { list[index] = it }
    }

    companion object {
        private val ACTIVE = setOf("new", "pending", "pending_owner_confirmation", "confirmed", "changes_requested", "reschedule_requested")
        private val CANCELLABLE = setOf("new", "pending", "pending_owner_confirmation", "changes_requested", "reschedule_requested")

        private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
        private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
        private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
        private fun JsonObject.pick(vararg keys: String) = JsonObject(filterKeys { it in keys })
        private fun JsonObject.without(vararg keys: String) = JsonObject(filterKeys { it !in keys })
        private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + pairs.associate { (k, v) -> k to element(v) })
        private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(emptyMap()).with(*pairs)

        private fun element(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to element(v) })
            is Iterable<*> -> JsonArray(value.map(::element))
            else -> JsonPrimitive(value.toString())
        }

        private var shared: ApiStandIn? = null

        /**
         * One stand-in per JVM, started on first use: BuildConfig.API_BASE_URL reads the system
         * property dalnelin.apiBaseUrl once, so the property is set here before the app starts.
         */
        @Synchronized
        fun shared(): ApiStandIn = shared ?: ApiStandIn().start().also {
            shared = it
            System.setProperty("dalnelin.apiBaseUrl", it.baseUrl)
        }
    }
}
