/*
 * Serializable payload whose fields all default to empty, so absent JSON keys decode as empty
 * collections; snake_case names map via SerialName.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicHome(
    val counts: Map<String, Int> = emptyMap(),
    @SerialName("popular_directions") val popularDirections: List<HomeDirection> = emptyList(),
    @SerialName("water_sections") val waterSections: List<HomeSection> = emptyList()
)
