/*
 * Describes a push device decoded from JSON.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, provider and platform must be present; enabled defaults to true.
 */
@Serializable
data class PushDevice(
    val id: String,
    val provider: String,
    val platform: String,
    @SerialName("device_name") val deviceName: String = "",
    @SerialName("app_version") val appVersion: String = "",
    val enabled: Boolean = true,
)
