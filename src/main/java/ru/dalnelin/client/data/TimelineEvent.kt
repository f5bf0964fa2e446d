/*
 * Holds one timeline entry as a kotlinx-serializable record, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that leaves out any key still decodes, giving empty
 * strings and an amount of zero.
 */
@Serializable
data class TimelineEvent(
    val id: String = "",
    val type: String = "",
    val title: String = "",
    val description: String = "",
    val status: String = "",
    @SerialName("occurred_at") val occurredAt: String = "",
    val amount: Long = 0L,
    @SerialName("booking_id") val bookingId: String = "",
    @SerialName("listing_slug") val listingSlug: String = "",
    @SerialName("partner_name") val partnerName: String = "",
    val author: String = "",
    val source: String = "",
)
