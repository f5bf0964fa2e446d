package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============================================================
// AUTH
// ============================================================

@Serializable
data class AuthUser(
    val id: String = "",
    val email: String = "",
    val role: String = "client",
    val domain: String = "client",
    @SerialName("full_name") val fullName: String = "",
    val phone: String = ""
)
