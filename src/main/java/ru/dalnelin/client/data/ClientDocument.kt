/*
 * Holds one document record that kotlinx.serialization reads from or writes to JSON, with each
 * snake_case key mapped onto a camelCase Kotlin property.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object that lacks any key still decodes. The missing
 * field becomes an empty string, or zero for sizeBytes and pageNumber. As a result, callers cannot
 * tell an absent key from an empty value.
 */
@Serializable
data class ClientDocument(
    val id: String = "",
    val title: String = "",
    val kind: String = "",
    val status: String = "",
    val url: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("booking_id") val bookingId: String = "",
    @SerialName("listing_id") val listingId: String = "",
    @SerialName("listing_slug") val listingSlug: String = "",
    @SerialName("listing_title") val listingTitle: String = "",
    @SerialName("bundle_id") val bundleId: String = "",
    @SerialName("slot_key") val slotKey: String = "",
    @SerialName("original_filename") val originalFilename: String = "",
    @SerialName("content_type") val contentType: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    @SerialName("subject_type") val subjectType: String = "",
    @SerialName("subject_id") val subjectId: String = "",
    @SerialName("subject_name") val subjectName: String = "",
    @SerialName("subject_role") val subjectRole: String = "",
    @SerialName("page_number") val pageNumber: Int = 0,
)
