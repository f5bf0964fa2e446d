/*
 * Serializable socket event pairing a type string with an optional ticket.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportSocketEvent(
    val type: String = "",
    val ticket: SupportTicket? = null,
)
