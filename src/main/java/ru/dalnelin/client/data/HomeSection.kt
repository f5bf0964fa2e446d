/*
 * Serializable section holding listing previews; each property has a default, so keys missing from
 * the input decode to empty, zero or null.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeSection(
    val key: String = "",
    val label: String = "",
    val description: String = "",
    val href: String = "",
    val count: Int = 0,
    val cover: HomeListingPreview? = null,
    val items: List<HomeListingPreview> = emptyList(),
)
