/*
 * Request body describing a participant to create or update, serialized with kotlinx.serialization
 * under snake_case JSON keys.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only fullName and dataPermissionOccurredAt have no defaults, so every caller must pass them;
 * role defaults to "passenger" and permission to confirmed.
 */
@Serializable
data class UpsertParticipantRequest(
    @SerialName("companion_id") val companionId: String = "",
    @SerialName("full_name") val fullName: String,
    @SerialName("date_of_birth") val dateOfBirth: String = "",
    val role: String = "passenger",
    @SerialName("data_permission_confirmed") val dataPermissionConfirmed: Boolean = true,
    @SerialName("data_permission_occurred_at") val dataPermissionOccurredAt: String,
)
