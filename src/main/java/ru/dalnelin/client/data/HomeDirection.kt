/*
 * Serializable city entry with a count and an optional cover; absent keys fall back to these
 * defaults.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeDirection(
    val city: String = "",
    val count: Int = 0,
    val cover: HomeListingPreview? = null,
)
