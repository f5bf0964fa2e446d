/*
 * Logout body carrying refresh and access tokens, serialized under the snake_case keys
 * refresh_token and access_token.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LogoutRequest(
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("access_token") val accessToken: String,
)
