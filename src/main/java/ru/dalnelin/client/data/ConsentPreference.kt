/*
 * Serializable record of one consent's acceptance state, version and update time.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only code must appear in the JSON; absent fields decode to their declared defaults.
 */
@Serializable
data class ConsentPreference(
    val code: String,
    val accepted: Boolean = false,
    val required: Boolean = false,
    val version: Int = 0,
    @SerialName("updated_at") val updatedAt: String = "",
)
