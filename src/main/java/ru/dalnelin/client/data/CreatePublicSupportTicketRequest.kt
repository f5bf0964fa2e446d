package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Annotated fields serialize under snake_case JSON keys, and the rest use property names. It is
 * internal to the module.
 */
@Serializable
internal data class CreatePublicSupportTicketRequest(
    val subject: String,
    val message: String,
    val name: String,
    val email: String,
    val phone: String,
    @SerialName("captcha_token") val captchaToken: String,
    @SerialName("personal_data_consent") val personalDataConsent: Boolean,
    @SerialName("contact_consent") val contactConsent: Boolean,
    @SerialName("cookies_accepted") val cookiesAccepted: Boolean,
    @SerialName("client_request_id") val clientRequestId: String,
)
