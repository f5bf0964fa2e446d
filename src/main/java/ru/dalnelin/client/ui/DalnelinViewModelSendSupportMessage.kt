/*
 * Trims and sends a support message, creating a ticket on the first send or appending to the
 * current one, then stores the result and opens the ticket's socket only when it was just created.
 */
package ru.dalnelin.client.ui

import kotlinx.coroutines.flow.update

internal suspend fun DalnelinViewModel.sendSupportMessageBody(body: String) {
    val cleanBody = body.trim()
    // The trimmed length must be 2 to 4000, so "  a " is dropped, and a send already in progress
    // blocks a second one.
    if (cleanBody.length !in 2..4000 || _state.value.supportSending) return

    _state.update { it.copy(supportSending = true, supportError = "") }
    val previousTicket = _state.value.supportTicket
    runCatching {
        if (previousTicket == null) {
            repository.createSupportTicket(message = cleanBody).let { created ->
                Triple(created.ticket, created.websocketToken, true)
            }
        } else {
            val ticket = repository.sendSupportMessage(id = previousTicket.id, message = cleanBody)
            // An empty token and a false flag mean an existing ticket never reopens the socket.
            Triple(ticket, "", false)
        }
    }.onSuccess { (ticket, websocketToken, wasCreated) ->
        _state.update {
            it.copy(
                supportTicket = ticket,
                supportSending = false,
                supportError = "",
                supportDraft = "",
            )
        }
        if (wasCreated && websocketToken.isNotBlank()) {
            connectSupportSocket(ticketId = ticket.id, token = websocketToken)
        }
    }.onFailure { error ->
        _state.update { it.copy(supportSending = false, supportError = friendly(error)) }
    }
}
