/*
 * Holds one slice of listings with its total, limit, offset and a more-available flag.
 */
package ru.dalnelin.client.data

data class CatalogPage(
    val items: List<Listing>,
    val total: Int,
    val limit: Int,
    val offset: Int,
    val hasMore: Boolean,
)
