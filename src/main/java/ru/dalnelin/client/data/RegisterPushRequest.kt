/*
 * Serializable body describing a push target, platform, device and locale, with device_name and
 * app_version as snake_case JSON keys.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterPushRequest(
    val provider: String,
    val target: String,
    val platform: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("app_version") val appVersion: String,
    val locale: String,
)
