/*
 * Holds the token decoded from a JSON "websocket_token" field, or empty when that field is absent.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportSocketToken(
    @SerialName("websocket_token")
    val websocketToken: String = "",
)
