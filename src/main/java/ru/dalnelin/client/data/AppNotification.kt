package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Уведомление приложения.

@Serializable
data class AppNotification(
    val id: String,
    val kind: String = "update",
    val title: String,
    val body: String,
    @SerialName("deep_link") val deepLink: String = "",
    val read: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
