/*
 * Serializable email action request body; none of its three fields has a default, and captchaToken
 * goes on the wire as captcha_token.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EmailActionRequest(
    val email: String,
    val portal: String,
    @SerialName("captcha_token") val captchaToken: String,
)
