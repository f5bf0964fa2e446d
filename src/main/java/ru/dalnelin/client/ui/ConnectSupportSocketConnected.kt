/*
 * Copies a support socket's connected flag into the view model's state.
 */
package ru.dalnelin.client.ui

import kotlinx.coroutines.flow.update

internal class ConnectSupportSocketConnected(
    private val generation: Long,
    private val model: DalnelinViewModel,
    private val connected: Boolean,
) {
    suspend operator fun invoke() {
        // An event whose generation differs from the model's current one comes from a stale socket
        // and is ignored.
        if (generation == model.supportSocketGeneration) {
            model._state.update { it.copy(supportConnected = connected) }
        }
    }
}
