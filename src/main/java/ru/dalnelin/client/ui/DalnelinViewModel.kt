/*
 * Holds the whole UI state in one MutableStateFlow and exposes it read-only; every change copies a
 * new DalnelinUiState through _state.update. On creation it seeds state from local stores and
 * loads public content. It then either bootstraps the signed-in cabinet or restores a saved guest
 * support ticket and its socket. Most user actions go through act, which sets busy, clears
 * messages and reports a notice or a friendly error. Failures routed through showError also reset
 * to a signed-out state once the session has ended. The support chat keeps at most one WebSocket,
 * with a generation counter handed to its callbacks. A new catalog filter cancels the catalog
 * request still in flight.
 */
package ru.dalnelin.client.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import ru.dalnelin.client.AppContainer
import ru.dalnelin.client.DalnelinApplication
import ru.dalnelin.client.data.ApiException
import ru.dalnelin.client.data.AppNotification
import ru.dalnelin.client.data.Booking
import ru.dalnelin.client.data.CatalogCategory
import ru.dalnelin.client.data.CatalogFilter
import ru.dalnelin.client.data.CatalogPage
import ru.dalnelin.client.data.ClientDocument
import ru.dalnelin.client.data.ClientSummary
import ru.dalnelin.client.data.CreateBookingRequest
import ru.dalnelin.client.data.DalnelinRepository
import ru.dalnelin.client.data.DocumentType
import ru.dalnelin.client.data.Listing
import ru.dalnelin.client.data.ListingInquiry
import ru.dalnelin.client.data.PublicHome
import ru.dalnelin.client.data.PublicPage
import ru.dalnelin.client.data.UpsertParticipantRequest

/**
 * The one view model of the app: public catalog, account flows and the signed-in cabinet. The
 * pieces beside it (loadAll, performLogin, sendSupportMessageBody, ...) extend it and share _state.
 */
class DalnelinViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the app's Application class to be DalnelinApplication; any other class
     * throws ClassCastException here.
     */
    val container: AppContainer = (application as DalnelinApplication).container
    val repository: DalnelinRepository = container.repository
    /**
     * Internal, so the extension pieces in this package can update the same state.
     */
    internal val _state = MutableStateFlow(DalnelinUiState())
    val state: StateFlow<DalnelinUiState> = _state.asStateFlow()

    /** Raised on every socket change, so callbacks of a replaced socket are ignored. */
    internal var supportSocketGeneration = 0L
        /**
         * Only closeSupportSocket raises the counter, and connectSupportSocket always calls it
         * first.
         */
        private set
    private var supportSocket: WebSocket? = null
    private var catalogJob: Job? = null

    /**
     * The result of loadAll; refreshAll applies it in one state update.
     */
    data class LoadedData(
        val summary: ClientSummary,
        val bookings: List<Booking>,
        val documents: List<ClientDocument>,
        val documentTypes: List<DocumentType>,
        val notifications: List<AppNotification>,
        val unreadNotifications: Long,
        val inquiries: List<ListingInquiry>,
    )

    /**
     * Each part has its own Result, so one failed request does not discard the others.
     */
    data class PublicExperienceResults(
        val home: Result<PublicHome>,
        val categories: Result<List<CatalogCategory>>,
        val catalog: Result<CatalogPage>,
        val pages: Result<List<PublicPage>>,
    )

    init {
        val store = container.publicExperienceStore
        val signedIn = container.session.isAuthenticated
        /**
         * Local values are applied before any network call, so the first frame already knows
         * sign-in, favorites and the privacy choice.
         */
        _state.update {
            it.copy(
                authenticated = signedIn,
                favorites = container.favoritesStore.ids(),
                privacyChoiceMade = store.privacyChoiceMade,
                analyticsEnabled = store.analyticsEnabled,
            )
        }
        /**
         * Public content loads for signed-in users too.
         */
        launch { loadPublic() }
        if (signedIn) {
            launch { bootstrap() }
        } else {
            // Without a session there is no bootstrap, so its flags settle at once and a waiting
            // deep link can be routed.
            _state.update { it.copy(bootstrapping = false, sessionChecked = true) }
            // A guest with a saved support session gets that ticket reloaded; the socket token is
            // fetched only after the ticket loads.
            store.supportSession()?.let { session ->
                launch {
                    runCatching {
                        val ticket = repository.publicSupportTicket(session.ticketId, session.accessToken)
                        _state.update { it.copy(supportTicket = ticket) }
                        connectSupportSocket(ticket.id, repository.publicSupportSocketToken(ticket.id, session.accessToken))
                    }.onFailure { error -> _state.update { it.copy(supportError = friendly(error)) } }
                }
            }
        }
    }

    /**
     * Runs the block in viewModelScope with this view model as receiver, so it is cancelled when
     * the view model is cleared.
     */
    fun launch(block: suspend DalnelinViewModel.() -> Unit): Job = viewModelScope.launch { block() }

    /**
     * An IllegalArgumentException without a message falls back to a generic prompt to check the
     * input.
     */
    fun friendly(error: Throwable): String = when (error) {
        is ApiException -> error.message
        is IllegalArgumentException -> error.message ?: "Проверьте введённые данные."
        is IOException -> "Нет связи с сервером. Проверьте подключение."
        else -> "Не удалось выполнить запрос."
    }

    fun fail(message: String) = _state.update { it.copy(busy = false, error = message) }

    fun clearMessages() = _state.update { it.copy(error = "", notice = "") }

    /** A failure after which the session store is empty (refresh refused) signs the user out. */
    private fun showError(error: Throwable) = _state.update {
        // When state still says authenticated but container.session no longer does, the state is
        // reset to signed out before the error is shown.
        val next = if (it.authenticated && !container.session.isAuthenticated) signedOut(it) else it
        next.copy(busy = false, error = friendly(error))
    }

    /**
     * Public content, favorites and privacy settings are kept; every other field, including all
     * account data, takes the DalnelinUiState default.
     */
    private fun signedOut(s: DalnelinUiState) = DalnelinUiState(
        bootstrapping = false,
        publicLoading = false,
        catalogLoading = false,
        sessionChecked = true,
        home = s.home,
        publicPages = s.publicPages,
        categories = s.categories,
        catalogFilter = s.catalogFilter,
        catalogTotal = s.catalogTotal,
        catalogHasMore = s.catalogHasMore,
        listings = s.listings,
        favorites = s.favorites,
        privacyChoiceMade = s.privacyChoiceMade,
        analyticsEnabled = s.analyticsEnabled,
    )

    /** Runs one user action with busy set, shows notice on success and the error text on failure. */
    private fun act(notice: String, onDone: () -> Unit = {}, block: suspend () -> Unit) = launch {
        // Clearing the error and notice first keeps a stale banner from outliving the new action.
        _state.update { it.copy(busy = true, error = "", notice = "") }
        runCatching { block() }
            .onSuccess {
                _state.update { it.copy(busy = false, notice = notice) }
                // onDone runs only on success, after the notice is set.
                onDone()
            }
            .onFailure(::showError)
    }

    // Public catalog

    private suspend fun loadPublic() {
        // Uses the filter in state at the moment of the call.
        val results = loadPublicExperienceResults(_state.value.catalogFilter)
        val page = results.catalog.getOrNull()
        // Only the first failure, in the order home, categories, catalog, pages, is shown; for
        // failed parts the earlier values stay.
        val failure = listOf(results.home, results.categories, results.catalog, results.pages)
            .firstNotNullOfOrNull { it.exceptionOrNull() }
        _state.update { s ->
            s.copy(
                home = results.home.getOrDefault(s.home),
                categories = results.categories.getOrDefault(s.categories),
                publicPages = results.pages.getOrDefault(s.publicPages),
                listings = page?.items ?: s.listings,
                catalogTotal = page?.total ?: s.catalogTotal,
                catalogHasMore = page?.hasMore ?: s.catalogHasMore,
                publicLoading = false,
                catalogLoading = false,
                error = failure?.let(::friendly) ?: s.error,
            )
        }
        // Images are prefetched only when the catalog request succeeded.
        page?.let { container.imagePrefetcher.warmCatalog(it.items) }
    }

    internal suspend fun fetchPublicCatalog(filter: CatalogFilter): Result<CatalogPage> =
        LoadPublicExperienceCatalog(this, filter)()

    /** A filter with an offset appends its page to the list; offset 0 replaces the list. */
    internal suspend fun fetchCatalog(filter: CatalogFilter, showFullLoader: Boolean) {
        // An offset of 20 marks the request as loading more, so the page is appended; an offset of
        // 0 replaces the list.
        val more = filter.offset > 0
        // The filter is stored before the request, so loadMoreCatalog builds the next page from
        // it.
        _state.update { it.copy(catalogFilter = filter, catalogLoading = showFullLoader, catalogLoadingMore = more) }
        fetchPublicCatalog(filter)
            .onSuccess { page ->
                _state.update {
                    it.copy(
                        listings = if (more) it.listings + page.items else page.items,
                        catalogTotal = page.total,
                        catalogHasMore = page.hasMore,
                        catalogLoading = false,
                        catalogLoadingMore = false,
                    )
                }
                container.imagePrefetcher.warmCatalog(page.items)
            }
            .onFailure { error ->
                _state.update { it.copy(catalogLoading = false, catalogLoadingMore = false, error = friendly(error)) }
            }
    }

    fun updateCatalogFilter(next: CatalogFilter, immediate: Boolean = false) {
        // The new filter shows at once; the fetch that follows always starts from offset 0 and
        // replaces the list.
        _state.update { it.copy(catalogFilter = next) }
        catalogJob?.cancel()
        catalogJob = launch { updateCatalogFilterBody(immediate, next.copy(offset = 0)) }
    }

    fun loadMoreCatalog() {
        val s = _state.value
        // Does nothing when there are no more pages or a page is already loading.
        if (!s.catalogHasMore || s.catalogLoadingMore) return
        // The offset is the number of listings already loaded; with 40 loaded, the next request
        // asks from offset 40.
        catalogJob = launch { fetchCatalog(s.catalogFilter.copy(offset = s.listings.size), showFullLoader = false) }
    }

    fun openListing(listing: Listing) {
        // The partial listing shows at once while the full one loads.
        _state.update { it.copy(selectedListing = listing, detailLoading = true) }
        launch {
            // The lookup key is the slug, then listingId, then id, taking the first that is not
            // blank.
            runCatching { repository.publicListing(listing.slug.ifBlank { listing.listingId.ifBlank { listing.id } }) }
                .onSuccess { full ->
                    _state.update { it.copy(selectedListing = full, detailLoading = false) }
                    container.imagePrefetcher.warmGallery(full)
                }
                .onFailure { error -> _state.update { it.copy(detailLoading = false, error = friendly(error)) } }
        }
    }

    fun closeListing() = _state.update { it.copy(selectedListing = null) }

    /**
     * The state takes the id set that the store returns after toggling.
     */
    fun toggleFavorite(listing: Listing) = _state.update { it.copy(favorites = container.favoritesStore.toggle(listing)) }

    fun savePrivacyChoice(analytics: Boolean) {
        // The choice is saved to the store first, and the dialog closes in the same update.
        container.publicExperienceStore.savePrivacyChoice(analytics)
        _state.update { it.copy(privacyChoiceMade = true, analyticsEnabled = analytics, privacySettingsOpen = false) }
    }

    fun setPrivacySettingsOpen(open: Boolean) = _state.update { it.copy(privacySettingsOpen = open) }

    // Support chat, for guests and signed-in clients

    fun updateSupportDraft(text: String) = _state.update { it.copy(supportDraft = text) }

    /** The guest's first message creates the ticket and keeps its access token; later ones add to it. */
    fun sendPublicSupport(
        message: String,
        name: String,
        email: String,
        phone: String,
        personalDataConsent: Boolean,
        contactConsent: Boolean,
        captchaToken: String,
    ) = launch {
        _state.update { it.copy(supportSending = true, supportError = "") }
        runCatching {
            val store = container.publicExperienceStore
            // A saved session means the ticket exists, so the message is added to it; without one,
            // a new ticket is created.
            val session = store.supportSession()
            if (session != null) {
                val ticket = repository.sendPublicSupportMessage(session.ticketId, message, session.accessToken)
                _state.update { it.copy(supportTicket = ticket, supportDraft = "") }
            } else {
                val created = repository.createPublicSupportTicket(
                    message, name, email, phone, personalDataConsent, contactConsent, captchaToken,
                )
                // The session is saved before connecting, so init can restore the ticket on the
                // next launch.
                store.saveSupportSession(created.ticket.id, created.accessToken)
                _state.update { it.copy(supportTicket = created.ticket, supportDraft = "") }
                // The socket opens only when the server returned a websocket token.
                if (created.websocketToken.isNotBlank()) connectSupportSocket(created.ticket.id, created.websocketToken)
            }
        }.onFailure { error -> _state.update { it.copy(supportError = friendly(error)) } }
        // Reset after success or failure alike, so the send button enables again.
        _state.update { it.copy(supportSending = false) }
    }

    internal fun connectSupportSocket(ticketId: String, token: String) {
        // Closing first raises the generation, so the value captured next belongs to this socket
        // alone.
        closeSupportSocket()
        val generation = supportSocketGeneration
        supportSocket = repository.openSupportSocket(
            token,
            onSnapshot = { ticket -> launch { ConnectSupportSocketTicket(generation, this, ticket, ticketId)() } },
            onState = { connected -> launch { ConnectSupportSocketConnected(generation, this, connected)() } },
            onFailure = {},
        )
    }

    fun closeSupportSocket() {
        supportSocketGeneration++
        supportSocket?.close(1000, null)
        supportSocket = null
        _state.update { it.copy(supportConnected = false) }
    }

    fun loadSupportTickets() = launch {
        // The ticket list is stored inside summary.support, not in a separate field.
        runCatching { repository.supportTickets() }
            .onSuccess { tickets -> _state.update { it.copy(summary = it.summary.copy(support = tickets)) } }
            .onFailure(::showError)
    }

    fun openSupportTicket(id: String) = launch {
        _state.update { it.copy(supportLoading = true, supportError = "") }
        runCatching {
            val ticket = repository.supportTicket(id)
            _state.update { it.copy(supportTicket = ticket) }
            // The socket token is requested only after the ticket has loaded.
            connectSupportSocket(ticket.id, repository.supportSocketToken(ticket.id))
        }.onFailure { error -> _state.update { it.copy(supportError = friendly(error)) } }
        // Reset whether or not the load failed.
        _state.update { it.copy(supportLoading = false) }
    }

    /**
     * Closes the socket and clears the ticket, so the support UI has no open ticket.
     */
    fun newSupportTicket() {
        closeSupportSocket()
        _state.update { it.copy(supportTicket = null) }
    }

    // Account

    /** Signed in: the consent gate first, then the cabinet's data and the push registration. */
    internal suspend fun bootstrap() {
        // A support ticket from a previous session is cleared at the start.
        _state.update { it.copy(bootstrapping = true, supportTicket = null) }
        runCatching { repository.requiredConsents() }
            .onSuccess { consents ->
                if (consents.any { !it.accepted }) {
                    _state.update { it.copy(needsConsents = true, consents = consents) }
                } else {
                    refreshAll()
                    // Push sync runs only after refreshAll on the path where every consent is
                    // already accepted.
                    BootstrapPushSync(this)()
                }
            }
            .onFailure(::showError)
        // Cleared even after a failure, so waiting deep links still get routed.
        _state.update { it.copy(bootstrapping = false, sessionChecked = true) }
    }

    fun register(email: String, password: String, marketing: Boolean, captchaToken: String, onDone: () -> Unit) =
        act("Письмо для подтверждения e-mail отправлено.", onDone) {
            repository.registerClient(email, password, marketing, captchaToken)
        }

    fun resendVerification(email: String, captchaToken: String) =
        act("Письмо отправлено ещё раз.") { repository.resendEmailVerification(email, captchaToken) }

    fun verifyEmail(token: String, onDone: () -> Unit) = act("E-mail подтверждён.", onDone) { repository.verifyEmail(token) }

    fun requestPasswordRecovery(email: String, captchaToken: String, onDone: () -> Unit) =
        act("", onDone) { repository.requestPasswordRecovery(email, captchaToken) }

    fun confirmPasswordReset(token: String, password: String, captchaToken: String, onDone: () -> Unit) =
        act("Пароль изменён.", onDone) { repository.confirmPasswordReset(token, password, captchaToken) }

    fun acceptConsent(code: String) = act("") {
        val accepted = repository.acceptConsent(code)
        // The accepted consent replaces the entry with the same code; the others are kept.
        val consents = _state.value.consents.map { if (it.code == accepted.code) accepted else it }
        _state.update { it.copy(consents = consents) }
        // Once every consent is accepted, the gate is lifted before push sync and the cabinet
        // refresh.
        if (consents.all { it.accepted }) {
            _state.update { it.copy(needsConsents = false) }
            AcceptConsentPushSync(this)()
            refreshAll()
        }
    }

    /**
     * Push is unregistered and the server logout called before the socket is closed and the state
     * reset.
     */
    fun logout() = launch {
        container.pushRegistrar.unregister()
        repository.logout()
        closeSupportSocket()
        _state.update { signedOut(it) }
    }

    // Cabinet

    internal suspend fun loadSummary() = fetchSummary(this)
    internal suspend fun loadBookings() = BookingsLoader(this).load()
    internal suspend fun loadDocuments() = fetchDocuments(this)
    internal suspend fun loadDocumentTypes() = fetchDocumentTypes(this)
    internal suspend fun loadNotifications() = fetchNotifications(this)
    /**
     * Inquiries are sorted with LastMessageDescComparator after a successful fetch; a failure
     * stays a failure.
     */
    internal suspend fun loadInquiries() = fetchInquiries(this).map { it.sortedWith(LastMessageDescComparator()) }

    fun onAppForeground() {
        val s = _state.value
        // Skipped while signed out, bootstrapping or waiting on consents, so the app never loads
        // the cabinet behind the gate.
        if (s.authenticated && !s.bootstrapping && !s.needsConsents) launch { refreshAll() }
    }

    private suspend fun refreshAll() {
        _state.update { it.copy(refreshing = true) }
        runCatching { loadAll() }
            .onSuccess { data ->
                _state.update {
                    it.copy(
                        summary = data.summary,
                        bookings = data.bookings,
                        documents = data.documents,
                        documentTypes = data.documentTypes,
                        notifications = data.notifications,
                        unreadNotifications = data.unreadNotifications,
                        inquiries = data.inquiries,
                        companions = data.summary.companions,
                    )
                }
            }
            .onFailure(::showError)
        // Cleared after success or failure.
        _state.update { it.copy(refreshing = false) }
    }

    fun markNotificationRead(id: String) = act("") {
        repository.markNotificationRead(id)
        // The list and unread count are reloaded from the server rather than changed locally.
        reloadNotifications()
    }

    fun markAllNotificationsRead() = act("") {
        repository.markAllNotificationsRead()
        reloadNotifications()
    }

    /**
     * A failed reload leaves the old notifications without an error.
     */
    private suspend fun reloadNotifications() {
        loadNotifications().onSuccess { feed ->
            _state.update { it.copy(notifications = feed.items, unreadNotifications = feed.unreadCount) }
        }
    }

    fun openBooking(booking: Booking) {
        _state.update {
            // The previous booking's details are cleared so they never show under the new one.
            it.copy(selectedBooking = booking, timeline = emptyList(), chat = emptyList(), bookingParticipants = emptyList(), detailLoading = true)
        }
        launch {
            // Each of the three parts falls back to an empty list on its own.
            val (timeline, chat, participants) = BookingDetailsLoader(this, booking.id, booking).load()
            _state.update {
                it.copy(
                    timeline = timeline.getOrDefault(emptyList()),
                    chat = chat.getOrDefault(emptyList()),
                    bookingParticipants = participants.getOrDefault(emptyList()),
                    detailLoading = false,
                )
            }
            // The chat is marked read only when the booking has chat enabled.
            if (booking.contactOptions.chatEnabled) ChatReadMarker(this, booking.id).markRead()
        }
    }

    fun closeBooking() = _state.update { it.copy(selectedBooking = null) }

    fun cancelBooking(booking: Booking) = act("Заявка отменена.") {
        // The cancelled booking replaces its entry in the list, and the selection too if it is the
        // same booking.
        val cancelled = repository.cancelBooking(booking.id)
        _state.update { s ->
            s.copy(
                bookings = s.bookings.map { if (it.id == cancelled.id) cancelled else it },
                selectedBooking = if (s.selectedBooking?.id == cancelled.id) cancelled else s.selectedBooking,
            )
        }
    }

    fun createBooking(
        listing: Listing,
        startAt: String,
        endAt: String,
        participants: Int,
        comment: String,
        consentsAccepted: Boolean,
        captchaToken: String,
        onDone: () -> Unit,
    ) = act("Заявка отправлена владельцу.", onDone) {
        val me = _state.value.summary.me
        val booking = repository.createBooking(
            CreateBookingRequest(
                listingId = listing.listingId.ifBlank { listing.id },
                requestId = UUID.randomUUID().toString(),
                clientName = me.fullName,
                clientEmail = me.email,
                startAt = startAt,
                endAt = endAt,
                participants = participants,
                comment = comment,
                offerAccepted = consentsAccepted,
                personalDataConsentAccepted = consentsAccepted,
                privacyPolicyAccepted = consentsAccepted,
                cookiesAccepted = consentsAccepted,
                captchaToken = captchaToken,
            ),
        )
        // The new booking goes first and the listing sheet closes.
        _state.update { it.copy(bookings = listOf(booking) + it.bookings, selectedListing = null) }
    }

    fun sendChat(body: String) = act("") {
        // With no selected booking this returns without sending, and act still counts it as a
        // success.
        val booking = _state.value.selectedBooking ?: return@act
        val message = repository.sendChat(booking.id, body)
        _state.update { it.copy(chat = it.chat + message) }
    }

    fun saveParticipant(id: String, fullName: String, dateOfBirth: String, companionId: String) = act("Участник сохранён.") {
        val booking = _state.value.selectedBooking ?: return@act
        val request = UpsertParticipantRequest(
            companionId = companionId,
            fullName = fullName.trim(),
            dateOfBirth = dateOfBirth,
            dataPermissionOccurredAt = Instant.now().toString(),
        )
        // A blank id creates a participant; any other id updates that participant.
        val saved = if (id.isBlank()) {
            repository.createParticipant(booking.id, request)
        } else {
            repository.updateParticipant(booking.id, id, request)
        }
        // The old entry with the saved id is removed and the saved one appended, so an edited
        // participant moves to the end.
        _state.update { s -> s.copy(bookingParticipants = s.bookingParticipants.filterNot { it.id == saved.id } + saved) }
    }

    fun deleteParticipant(id: String) = act("Участник удалён.") {
        val booking = _state.value.selectedBooking ?: return@act
        repository.deleteParticipant(booking.id, id)
        _state.update { s -> s.copy(bookingParticipants = s.bookingParticipants.filterNot { it.id == id }) }
    }

    fun loadCompanions() = launch {
        runCatching { repository.companions() }
            .onSuccess { companions -> _state.update { it.copy(companions = companions) } }
            .onFailure(::showError)
    }

    fun deleteCompanion(id: String) = act("Спутник удалён.") {
        repository.deleteCompanion(id)
        // Removed locally only after the server call succeeds.
        _state.update { s -> s.copy(companions = s.companions.filterNot { it.id == id }) }
    }

    fun uploadDocument(
        uri: Uri,
        kind: String,
        title: String,
        bookingId: String,
        subjectType: String,
        participantId: String,
        companionId: String,
        bundleId: String,
        pageNumber: Int,
        bundleComplete: Boolean,
        onDone: () -> Unit,
    ) = act("Документ загружен.", onDone) {
        val document = repository.uploadDocument(
            uri, kind, title, bookingId, subjectType, participantId, companionId, bundleId, "", pageNumber, bundleComplete,
        )
        // The uploaded document goes first in the list.
        _state.update { it.copy(documents = listOf(document) + it.documents) }
    }

    fun openInquiry(id: String) = act("") {
        val inquiry = repository.listingInquiry(id)
        _state.update { it.copy(selectedInquiry = inquiry) }
    }

    fun closeInquiry() = _state.update { it.copy(selectedInquiry = null) }

    fun sendInquiryMessage(body: String) = act("") {
        val inquiry = _state.value.selectedInquiry ?: return@act
        val message = repository.sendListingInquiry(inquiry.id, body)
        // The message is appended to the inquiry read before sending, and that copy becomes the
        // selection.
        _state.update { it.copy(selectedInquiry = inquiry.copy(messages = inquiry.messages + message)) }
    }

    override fun onCleared() {
        // The support socket is closed when the view model is cleared.
        closeSupportSocket()
    }
}
