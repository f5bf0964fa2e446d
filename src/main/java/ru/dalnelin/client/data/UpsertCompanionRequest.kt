/*
 * Holds one companion's details as a serializable body, with JSON keys in snake_case; only
 * fullName and dataPermissionOccurredAt must be supplied.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted fields take defaults: an empty birth date, relationship "other", role "passenger",
 * permission confirmed.
 */
@Serializable
data class UpsertCompanionRequest(
    @SerialName("full_name")
    val fullName: String,
    @SerialName("date_of_birth")
    val dateOfBirth: String = "",
    val relationship: String = "other",
    @SerialName("default_role")
    val defaultRole: String = "passenger",
    @SerialName("data_permission_confirmed")
    val dataPermissionConfirmed: Boolean = true,
    @SerialName("data_permission_occurred_at")
    val dataPermissionOccurredAt: String,
)
