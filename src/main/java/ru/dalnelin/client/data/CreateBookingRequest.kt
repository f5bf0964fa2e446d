/*
 * Describes the request body for creating a booking as a kotlinx.serialization data class; each
 * @SerialName maps a camelCase property to the snake_case JSON key.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * listingId, requestId, startAt, endAt and captchaToken have no defaults, so callers must always
 * supply them. The rest fall back to a 10:00–18:00 time window, one participant, no kids, all
 * consent flags false and source "android-client".
 */
@Serializable
data class CreateBookingRequest(
    @SerialName("listing_id") val listingId: String,
    @SerialName("request_id") val requestId: String,
    @SerialName("client_name") val clientName: String = "",
    @SerialName("client_email") val clientEmail: String = "",
    @SerialName("start_at") val startAt: String,
    @SerialName("end_at") val endAt: String,
    @SerialName("start_time") val startTime: String = "10:00",
    @SerialName("end_time") val endTime: String = "18:00",
    val participants: Int = 1,
    val kids: Int = 0,
    val comment: String = "",
    @SerialName("offer_accepted") val offerAccepted: Boolean = false,
    @SerialName("personal_data_consent_accepted") val personalDataConsentAccepted: Boolean = false,
    @SerialName("privacy_policy_accepted") val privacyPolicyAccepted: Boolean = false,
    @SerialName("cookies_accepted") val cookiesAccepted: Boolean = false,
    @SerialName("consent_source") val consentSource: String = "android-client",
    @SerialName("captcha_token") val captchaToken: String,
)
