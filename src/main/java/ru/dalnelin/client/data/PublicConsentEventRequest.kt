/*
 * Serializable request body for one consent event from a client session; all fields, including the
 * client-side event time, are strings.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Multi-word properties use snake_case JSON keys through SerialName.
 */
@Serializable
data class PublicConsentEventRequest(
    @SerialName("session_id") val sessionId: String,
    @SerialName("client_event_id") val clientEventId: String,
    val purpose: String,
    @SerialName("consent_code") val consentCode: String,
    val action: String,
    val source: String,
    @SerialName("client_occurred_at") val clientOccurredAt: String,
    val locale: String,
)
