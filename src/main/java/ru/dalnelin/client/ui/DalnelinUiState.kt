/*
 * Holds, in one immutable data class, everything the client's screens read: loading and busy
 * flags, public and catalog content, account lists, the current selections, support chat state,
 * privacy choices and text entered by the user. Every field is a val, so a change means building a
 * new instance, for example with the generated copy(). Data-class equality compares every field,
 * so any single change makes the new state unequal to the old one.
 */
package ru.dalnelin.client.ui

import ru.dalnelin.client.data.AppNotification
import ru.dalnelin.client.data.Booking
import ru.dalnelin.client.data.BookingParticipant
import ru.dalnelin.client.data.CatalogCategory
import ru.dalnelin.client.data.CatalogFilter
import ru.dalnelin.client.data.ChatMessage
import ru.dalnelin.client.data.ClientDocument
import ru.dalnelin.client.data.ClientSummary
import ru.dalnelin.client.data.ConsentPreference
import ru.dalnelin.client.data.DocumentType
import ru.dalnelin.client.data.Listing
import ru.dalnelin.client.data.ListingInquiry
import ru.dalnelin.client.data.PublicHome
import ru.dalnelin.client.data.PublicPage
import ru.dalnelin.client.data.SupportTicket
import ru.dalnelin.client.data.TimelineEvent
import ru.dalnelin.client.data.TravelCompanion

/**
 * The defaults describe a fresh start: bootstrapping, publicLoading and catalogLoading begin true,
 * while authenticated, sessionChecked and every other flag except those three begin false. Each
 * list starts empty and each counter at zero. The selections (selectedListing, selectedBooking,
 * selectedInquiry), supportTicket and captchaToken are nullable and default to null, which stands
 * for nothing chosen or received. favorites is a Set, so adding an id that is already present
 * leaves it unchanged.
 */
data class DalnelinUiState(
    val authenticated: Boolean = false,
    val bootstrapping: Boolean = true,
    val publicLoading: Boolean = true,
    val catalogLoading: Boolean = true,
    val catalogLoadingMore: Boolean = false,
    val detailLoading: Boolean = false,
    val busy: Boolean = false,
    val refreshing: Boolean = false,
    val needsConsents: Boolean = false,
    val consents: List<ConsentPreference> = emptyList(),
    val home: PublicHome = PublicHome(),
    val publicPages: List<PublicPage> = emptyList(),
    val categories: List<CatalogCategory> = emptyList(),
    val catalogFilter: CatalogFilter = CatalogFilter(),
    val catalogTotal: Int = 0,
    val catalogHasMore: Boolean = false,
    val favorites: Set<String> = emptySet(),
    val summary: ClientSummary = ClientSummary(),
    val listings: List<Listing> = emptyList(),
    val bookings: List<Booking> = emptyList(),
    val documents: List<ClientDocument> = emptyList(),
    val documentTypes: List<DocumentType> = emptyList(),
    val companions: List<TravelCompanion> = emptyList(),
    val notifications: List<AppNotification> = emptyList(),
    val unreadNotifications: Long = 0,
    val inquiries: List<ListingInquiry> = emptyList(),
    val selectedListing: Listing? = null,
    val selectedBooking: Booking? = null,
    val selectedInquiry: ListingInquiry? = null,
    val chat: List<ChatMessage> = emptyList(),
    val supportTicket: SupportTicket? = null,
    val supportLoading: Boolean = false,
    val supportSending: Boolean = false,
    val supportConnected: Boolean = false,
    val supportError: String = "",
    val privacyChoiceMade: Boolean = false,
    val analyticsEnabled: Boolean = false,
    val privacySettingsOpen: Boolean = false,
    val timeline: List<TimelineEvent> = emptyList(),
    val bookingParticipants: List<BookingParticipant> = emptyList(),
    val error: String = "",
    val notice: String = "",
    val sessionChecked: Boolean = false,
    val captchaToken: String? = null,
    val recoveryRequired: Boolean = false,
    val password: String = "",
    val supportDraft: String = "",
)
