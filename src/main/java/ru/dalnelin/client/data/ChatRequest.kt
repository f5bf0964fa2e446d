package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

/**
 * Internal to the module; body has no default, so it must be supplied.
 */
@Serializable
internal data class ChatRequest(
    val body: String,
)
