/*
 * Decodes a notification list with its unread_count total; absent fields default to an empty list
 * and zero.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationFeed(
    val items: List<AppNotification> = emptyList(),
    @SerialName("unread_count") val unreadCount: Long = 0,
)
