/*
 * Holds one rental type record for kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties. Every property has a default, so keys missing from input decode as empty
 * strings, zero, false or an empty list rather than causing an error.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unless the Json instance enables encodeDefaults, properties still at their defaults, such as a
 * zero depositAmount or an empty fixedSlots, are left out of encoded output.
 */
@Serializable
data class RentalType(
    val id: String = "",
    val key: String = "",
    val name: String = "",
    val description: String = "",
    @SerialName("category_code")
    val categoryCode: String = "",
    @SerialName("booking_unit")
    val bookingUnit: String = "",
    @SerialName("min_duration_hours")
    val minDurationHours: Int = 0,
    @SerialName("step_duration_hours")
    val stepDurationHours: Int = 0,
    @SerialName("fixed_slots")
    val fixedSlots: List<String> = emptyList(),
    @SerialName("requires_captain")
    val requiresCaptain: Boolean = false,
    @SerialName("max_guests")
    val maxGuests: Int = 0,
    @SerialName("deposit_amount")
    val depositAmount: Long = 0,
    @SerialName("cancellation_window_hours")
    val cancellationWindowHours: Int = 0,
    val version: Int = 0,
    val status: String = ""
)
