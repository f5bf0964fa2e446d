package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
internal data class TokenRequest(
    val token: String,
)
