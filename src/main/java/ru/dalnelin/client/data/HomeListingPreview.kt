/*
 * Holds a listing preview decoded from JSON with snake_case keys and turns it into a Listing by
 * copying its fields.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes, and a missing status
 * reads as "published".
 */
@Serializable
data class HomeListingPreview(
    val id: String = "",
    @SerialName("listing_id") val listingId: String = "",
    val slug: String = "",
    val title: String = "",
    val summary: String = "",
    val city: String = "",
    @SerialName("price_per_day") val pricePerDay: Long = 0,
    @SerialName("price_unit") val priceUnit: String = "",
    val rating: Double = 0.0,
    val img: String = "",
    @SerialName("preview_images") val previewImages: List<String> = emptyList(),
    val category: String = "",
    val status: String = "published",
    @SerialName("updated_at") val updatedAt: String = ""
) {
    /**
     * Passes each field across by name, except that previewImages becomes the Listing's images; no
     * value is changed or checked on the way.
     */
    fun asListing(): Listing = Listing(
        id = id,
        listingId = listingId,
        slug = slug,
        title = title,
        summary = summary,
        city = city,
        pricePerDay = pricePerDay,
        priceUnit = priceUnit,
        rating = rating,
        img = img,
        images = previewImages,
        category = category,
        status = status,
        updatedAt = updatedAt
    )
}
