/*
 * Decoded reply to opening a support ticket: the ticket plus access and websocket tokens.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent from the JSON, that field takes its default.
 */
@Serializable
data class CreateSupportResponse(
    val ticket: SupportTicket = SupportTicket(),
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("websocket_token") val websocketToken: String = "",
)
