package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializes as message and client_request_id keys, and being private, stays file-local.
 */
@Serializable
private data class CreateSupportMessageRequest(
    val message: String,
    @SerialName("client_request_id") val clientRequestId: String,
)
