/*
 * Holds one support conversation decoded with kotlinx.serialization, mapping the JSON's snake_case
 * keys onto camelCase properties through @SerialName.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object that lacks any key still decodes: missing text
 * becomes empty, status becomes open and messages becomes an empty list.
 */
@Serializable
data class SupportTicket(
    val id: String = "",
    val subject: String = "",
    val message: String = "",
    val status: String = "open",
    val channel: String = "client_portal",
    val source: String = "support",
    val messages: List<SupportMessage> = emptyList(),
    @SerialName("message_count") val messageCount: Int = 0,
    @SerialName("last_message_at") val lastMessageAt: String = "",
    @SerialName("assigned_to") val assignedTo: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("booking_id") val bookingId: String = "",
    @SerialName("listing_id") val listingId: String = "",
    @SerialName("listing_slug") val listingSlug: String = "",
    @SerialName("listing_title") val listingTitle: String = "",
)
