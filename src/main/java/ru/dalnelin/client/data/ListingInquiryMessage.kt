/*
 * Holds one message decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to empty strings or false
 * rather than failing.
 */
@Serializable
data class ListingInquiryMessage(
    val id: String = "",
    @SerialName("author_side") val authorSide: String = "",
    @SerialName("author_type") val authorType: String = "",
    @SerialName("author_name") val authorName: String = "",
    val source: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val mine: Boolean = false,
    val read: Boolean = false,
    val unread: Boolean = false,
)
