/*
 * Carries catalog query parameters, defaulting to category water, offset zero and 24 items.
 */
package ru.dalnelin.client.data

data class CatalogFilter(
    val category: String = "water",
    val vessel: String = "",
    val query: String = "",
    val location: String = "",
    val limit: Int = 24,
    val offset: Int = 0,
)
