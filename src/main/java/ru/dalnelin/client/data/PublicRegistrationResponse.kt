/*
 * Models a decoded public registration reply.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a reply missing any key still decodes.
 */
@Serializable
data class PublicRegistrationResponse(
    val ok: Boolean = true,
    val status: String = "pending_email_verification",
    val message: String = "",
    @SerialName("verification_expires_at") val verificationExpiresAt: String = "",
)
