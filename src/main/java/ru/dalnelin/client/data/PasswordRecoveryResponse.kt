/*
 * Password recovery reply; absent fields decode as ok true and delivery "queued".
 */
package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryResponse(
    val ok: Boolean = true,
    val delivery: String = "queued",
)
