/*
 * Pairs a support ticket ID with its access token, without @Serializable.
 */
package ru.dalnelin.client.data

data class PublicSupportSession(
    val ticketId: String,
    val accessToken: String,
)
