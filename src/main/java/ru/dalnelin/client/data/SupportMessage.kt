/*
 * Serializable model of one support chat message, with snake_case JSON keys mapped to properties.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any key is absent.
 */
@Serializable
data class SupportMessage(
    val id: String = "",
    @SerialName("author_type") val authorType: String = "",
    @SerialName("author_name") val authorName: String = "",
    val message: String = "",
    val mine: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
