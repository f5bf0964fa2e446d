/*
 * Fetches documents from the repository; any thrown exception becomes a failed Result.
 */
package ru.dalnelin.client.ui

internal suspend fun fetchDocuments(model: DalnelinViewModel) = runCatching {
    model.repository.documents()
}
