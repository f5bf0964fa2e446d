/*
 * Holds one inquiry thread about a listing, decoded with kotlinx.serialization from snake_case
 * keys, with its messages carried inline.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is absent: missing text fields
 * become empty strings, a missing unread_messages becomes 0, and missing messages becomes an empty
 * list.
 */
@Serializable
data class ListingInquiry(
    val id: String = "",
    @SerialName("listing_id") val listingId: String = "",
    @SerialName("listing_slug") val listingSlug: String = "",
    @SerialName("listing_title") val listingTitle: String = "",
    @SerialName("listing_image") val listingImage: String = "",
    @SerialName("partner_org_name") val partnerOrgName: String = "",
    val source: String = "",
    @SerialName("author_type") val authorType: String = "",
    @SerialName("guest_display_name") val guestDisplayName: String = "",
    @SerialName("unread_messages") val unreadMessages: Int = 0,
    @SerialName("last_message_preview") val lastMessagePreview: String = "",
    @SerialName("last_message_at") val lastMessageAt: String = "",
    val messages: List<ListingInquiryMessage> = emptyList(),
)
