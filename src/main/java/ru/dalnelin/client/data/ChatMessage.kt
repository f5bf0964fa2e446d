/*
 * Holds one chat message decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any key still decodes, leaving empty strings
 * and false flags.
 */
@Serializable
data class ChatMessage(
    val id: String = "",
    @SerialName("booking_id") val bookingId: String = "",
    @SerialName("author_role") val authorRole: String = "",
    @SerialName("author_name") val authorName: String = "",
    @SerialName("author_side") val authorSide: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val mine: Boolean = false,
    val read: Boolean = false,
    val unread: Boolean = false,
)
