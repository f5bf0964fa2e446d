/*
 * Login body with email, password and a captcha token serialized as captcha_token.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LoginRequest(
    val email: String,
    val password: String,
    @SerialName("captcha_token") val captchaToken: String,
)
