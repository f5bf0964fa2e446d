/*
 * Asks the repository to mark one chat as read; callers never learn whether it failed.
 */
package ru.dalnelin.client.ui

class ChatReadMarker(
    private val model: DalnelinViewModel,
    private val id: String,
) {
    suspend fun markRead() {
        try {
            model.repository.markChatRead(id)
        } catch (_: Throwable) {
            // Failures are ignored.
        }
    }
}
