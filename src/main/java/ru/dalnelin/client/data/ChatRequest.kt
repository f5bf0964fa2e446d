package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

/**
 * Private to this file; body has no default, so it must be supplied.
 */
@Serializable
private data class ChatRequest(
    val body: String,
)
