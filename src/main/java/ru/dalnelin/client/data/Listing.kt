/*
 * Holds one rental listing as a kotlinx.serialization model whose snake_case JSON keys map to
 * camelCase properties through @SerialName. Every property has a default, so a payload that leaves
 * out any key still decodes.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key takes its default: empty strings and lists, zero numbers, category "water", status
 * "published", and a null rentalType. id and listingId decode separately, and nothing here links
 * them.
 */
@Serializable
data class Listing(
    val id: String = "",
    @SerialName("listing_id") val listingId: String = "",
    val slug: String = "",
    val title: String = "",
    val summary: String = "",
    val description: String = "",
    val city: String = "",
    val location: String = "",
    @SerialName("price_per_day") val pricePerDay: Long = 0L,
    @SerialName("price_unit") val priceUnit: String = "",
    @SerialName("price_unit_label") val priceUnitLabel: String = "",
    val rating: Double = 0.0,
    val img: String = "",
    val images: List<String> = emptyList(),
    val media: List<ListingMedia> = emptyList(),
    val tags: List<String> = emptyList(),
    val category: String = "water",
    @SerialName("type_key") val typeKey: String = "",
    val capacity: Int = 0,
    @SerialName("captain_mode") val captainMode: String = "",
    @SerialName("duration_label") val durationLabel: String = "",
    val status: String = "published",
    val specs: List<ListingSpec> = emptyList(),
    @SerialName("rental_type") val rentalType: RentalType? = null,
    // Partner organization
    @SerialName("partner_org_id") val partnerOrgId: String = "",
    @SerialName("partner_org_name") val partnerOrgName: String = "",
    @SerialName("contact_options") val contactOptions: ContactOptions = ContactOptions(),
    @SerialName("updated_at") val updatedAt: String = ""
)
