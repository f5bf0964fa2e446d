/*
 * Holds one message-center entry decoded from JSON by kotlinx.serialization; every property has a
 * default, so absent keys become empty strings or zero unread messages.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName binds snake_case keys; unannotated properties such as kind, author and preview use
 * their Kotlin names as keys.
 */
@Serializable
data class MessageCenterDialog(
    val kind: String = "",
    @SerialName("conversation_id") val conversationId: String = "",
    @SerialName("booking_id") val bookingId: String = "",
    @SerialName("booking_title") val bookingTitle: String = "",
    @SerialName("listing_id") val listingId: String = "",
    @SerialName("listing_slug") val listingSlug: String = "",
    @SerialName("listing_title") val listingTitle: String = "",
    @SerialName("listing_image") val listingImage: String = "",
    val author: String = "",
    val source: String = "",
    val preview: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("unread_messages") val unreadMessages: Int = 0,
)
