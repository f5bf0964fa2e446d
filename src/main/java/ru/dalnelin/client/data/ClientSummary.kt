/*
 * Carries a client's summary data decoded through kotlinx.serialization: counters, a finance
 * summary, and lists of bookings, documents, tickets, timeline events and people. Every property
 * has a default, so keys missing from the input become zeros, empty lists or default-built
 * objects.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientSummary(
    val me: AuthUser = AuthUser(),
    @SerialName("active_bookings") val activeBookings: Int = 0,
    @SerialName("upcoming_trips") val upcomingTrips: Int = 0,
    @SerialName("balance_due") val balanceDue: Long = 0,
    val finance: FinanceSummary = FinanceSummary(),
    val bookings: List<Booking> = emptyList(),
    val documents: List<ClientDocument> = emptyList(),
    @SerialName("finance_documents") val financeDocuments: List<ClientDocument> = emptyList(),
    val support: List<SupportTicket> = emptyList(),
    val timeline: List<TimelineEvent> = emptyList(),
    val listings: List<Listing> = emptyList(),
    @SerialName("message_center") val messageCenter: MessageCenter = MessageCenter(),
    val companions: List<TravelCompanion> = emptyList(),
    val participants: List<BookingParticipant> = emptyList(),
)
