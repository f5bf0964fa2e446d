/*
 * Request body for opening a support ticket, with subject, message and client_request_id.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CreateSupportTicketRequest(
    val subject: String,
    val message: String,
    @SerialName("client_request_id") val clientRequestId: String,
)
