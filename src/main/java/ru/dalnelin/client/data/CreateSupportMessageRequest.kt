package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializes as message and client_request_id keys, and is internal to the module.
 */
@Serializable
internal data class CreateSupportMessageRequest(
    val message: String,
    @SerialName("client_request_id") val clientRequestId: String,
)
