/*
 * Serializable error payload; any missing field defaults to an empty string.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val error: String = "",
    val details: String = "",
    val message: String = "",
)
