package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Бронь туриста.
 */
@Serializable
data class Booking(
    val id: String = "",
    @SerialName("listing_title") val listingTitle: String = "",
    @SerialName("listing_slug") val listingSlug: String = "",
    @SerialName("partner_org_name") val partnerOrgName: String = "",
    val category: String = "water",
    val city: String = "",
    val location: String = "",
    @SerialName("booking_unit") val bookingUnit: String = "",
    val status: String = "new",
    @SerialName("start_at") val startAt: String = "",
    @SerialName("end_at") val endAt: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val participants: Int = 1,
    val kids: Int = 0,
    @SerialName("total_amount") val totalAmount: Long = 0L,
    @SerialName("deposit_amount") val depositAmount: Long = 0L,
    val notes: String = "",
    val image: String = "",
    @SerialName("contact_options") val contactOptions: ContactOptions = ContactOptions(),
    @SerialName("unread_messages") val unreadMessages: Int = 0,
)
