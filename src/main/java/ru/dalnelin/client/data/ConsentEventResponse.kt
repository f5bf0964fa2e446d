/*
 * Holds a decoded JSON consent-event reply with the accepted and required codes, a completion
 * flag, and a proof identifier with its expiry text.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to empty lists, false or
 * empty strings.
 */
@Serializable
data class ConsentEventResponse(
    @SerialName("accepted_codes") val acceptedCodes: List<String> = emptyList(),
    @SerialName("required_codes") val requiredCodes: List<String> = emptyList(),
    val complete: Boolean = false,
    @SerialName("proof_id") val proofId: String = "",
    @SerialName("proof_expires_at") val proofExpiresAt: String = "",
)
