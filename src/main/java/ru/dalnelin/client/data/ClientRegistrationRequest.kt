/*
 * Defines the serializable body of a client registration request, holding credentials, consent
 * flags and identifiers, and a captcha token.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults are left out of the encoded JSON unless the Json instance sets
 * encodeDefaults; marketing consent, both consent ids and the captcha token have no default and
 * must always be passed.
 */
@Serializable
internal data class ClientRegistrationRequest(
    val email: String,
    val password: String,
    val portal: String = "client",
    val role: String = "client",
    @SerialName("offer_accepted") val offerAccepted: Boolean = true,
    @SerialName("personal_data_consent_accepted") val personalDataConsentAccepted: Boolean = true,
    @SerialName("privacy_policy_accepted") val privacyPolicyAccepted: Boolean = true,
    @SerialName("cookies_accepted") val cookiesAccepted: Boolean = true,
    @SerialName("marketing_consent_accepted") val marketingConsentAccepted: Boolean,
    @SerialName("consent_source") val consentSource: String = "android-client-register",
    @SerialName("consent_session_id") val consentSessionId: String,
    @SerialName("consent_proof_id") val consentProofId: String,
    @SerialName("captcha_token") val captchaToken: String
)
