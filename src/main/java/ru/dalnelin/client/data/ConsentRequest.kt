package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Private to this file; clientEventId travels under JSON key client_event_id.
 */
@Serializable
private data class ConsentRequest(
    val action: String,
    val source: String,
    @SerialName("client_event_id") val clientEventId: String,
)
