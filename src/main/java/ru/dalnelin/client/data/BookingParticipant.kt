/*
 * Holds one booking participant record for kotlinx serialization, mapping snake_case JSON keys
 * onto the Kotlin properties.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty strings, except role, which becomes
 * passenger, and status, which becomes active.
 */
@Serializable
data class BookingParticipant(
    val id: String = "",
    @SerialName("booking_id") val bookingId: String = "",
    @SerialName("companion_id") val companionId: String = "",
    @SerialName("full_name") val fullName: String = "",
    @SerialName("date_of_birth") val dateOfBirth: String = "",
    val role: String = "passenger",
    val status: String = "active",
    @SerialName("data_permission_confirmed_at") val dataPermissionConfirmedAt: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = ""
)
