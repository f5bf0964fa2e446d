/*
 * Serializable reply; absent ok, status or message fields fall back to false or blank.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerificationResponse(
    val ok: Boolean = false,
    val status: String = "",
    val message: String = "",
)
