package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageCenter(
    val dialogs: List<MessageCenterDialog> = emptyList(),
)
