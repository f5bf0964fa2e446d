/*
 * Builds a companion upsert request, sends it through the repository and reflects the outcome in
 * the view-model state. State is marked busy before the call; success stores the companion and a
 * notice, and failure stores a friendly error.
 */
package ru.dalnelin.client.ui

import java.time.Instant
import kotlinx.coroutines.flow.update
import ru.dalnelin.client.data.UpsertCompanionRequest

internal suspend fun DalnelinViewModel.saveCompanion(
    fullName: String,
    dateOfBirth: String,
    relationship: String?,
    defaultRole: String?,
    id: String,
) {
    val request = UpsertCompanionRequest(
        fullName = fullName.trim(),
        dateOfBirth = dateOfBirth,
        relationship = relationship ?: "other",
        defaultRole = defaultRole ?: "passenger",
        dataPermissionOccurredAt = Instant.now().toString(),
    )
    _state.update { it.copy(busy = true, error = "") }
    val result = runCatching {
        // A blank id creates a new companion; any other id updates that record.
        if (id.isBlank()) repository.createCompanion(request) else repository.updateCompanion(id, request)
    }
    result.onSuccess { saved ->
        _state.update {
            it.copy(
                busy = false,
                companions = listOf(saved) + it.companions.filterNot { companion -> companion.id == saved.id },
                notice = "Данные участника сохранены.",
            )
        }
    }
    result.onFailure { failure ->
        _state.update { it.copy(busy = false, error = friendly(failure)) }
    }
}
