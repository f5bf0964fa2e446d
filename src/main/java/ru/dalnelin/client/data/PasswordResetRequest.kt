/*
 * Serializable request body for a password reset, carrying the reset token, the new password and a
 * captcha token sent as captcha_token.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequest(
    val token: String,
    val password: String,
    @SerialName("captcha_token") val captchaToken: String,
)
