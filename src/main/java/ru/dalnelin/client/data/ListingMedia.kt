package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListingMedia(
    val id: String = "",
    val url: String = "",
    @SerialName("thumbnail_url") val thumbnailUrl: String = "",
    @SerialName("is_primary") val isPrimary: Boolean = false,
    @SerialName("updated_at") val updatedAt: String = "",
)
