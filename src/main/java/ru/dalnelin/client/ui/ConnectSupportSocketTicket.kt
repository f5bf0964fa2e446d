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
            // Leaves supportDraft alone, so text that is being typed survives the update.
            model._state.update { it.copy(supportTicket = ticket, supportConnected = true) }
        }
    }
}
