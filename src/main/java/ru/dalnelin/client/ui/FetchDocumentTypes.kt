/*
 * Fetches document types from the repository; any thrown exception becomes a failed Result.
 */
package ru.dalnelin.client.ui

internal suspend fun fetchDocumentTypes(model: DalnelinViewModel) = runCatching {
    model.repository.documentTypes()
}
