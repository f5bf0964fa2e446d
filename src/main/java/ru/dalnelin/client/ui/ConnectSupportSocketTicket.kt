package ru.dalnelin.client.ui

import kotlinx.coroutines.flow.update
import ru.dalnelin.client.data.SupportTicket

internal class ConnectSupportSocketTicket(
    private val generation: Long,
    private val model: DalnelinViewModel,
    private val ticket: SupportTicket,
    private val ticketId: String,
) {
    suspend operator fun invoke() {
        // Ignore updates from a stale socket or for a ticket that is no longer selected.
        if (generation == model.supportSocketGeneration && ticket.id == ticketId) {
            // Clears supportDraft, so unsent text is lost whenever the current socket delivers the
            // selected ticket.
            model._state.update { it.copy(supportTicket = ticket, supportConnected = true, supportDraft = "") }
        }
    }
}
