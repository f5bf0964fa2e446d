/*
 * Holds one travel companion record for JSON exchange through kotlinx.serialization, mapping
 * snake_case keys such as full_name onto camelCase properties.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is absent; relationship,
 * role and status then fall back to "other", "passenger" and "active".
 */
@Serializable
data class TravelCompanion(
    val id: String = "",
    @SerialName("full_name") val fullName: String = "",
    @SerialName("date_of_birth") val dateOfBirth: String = "",
    val relationship: String = "other",
    @SerialName("default_role") val defaultRole: String = "passenger",
    val status: String = "active",
    @SerialName("data_permission_confirmed_at") val dataPermissionConfirmedAt: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
