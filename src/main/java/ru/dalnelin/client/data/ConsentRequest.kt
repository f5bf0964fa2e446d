package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Internal to the module; clientEventId travels under JSON key client_event_id.
 */
@Serializable
internal data class ConsentRequest(
    val action: String,
    val source: String,
    @SerialName("client_event_id") val clientEventId: String,
)
