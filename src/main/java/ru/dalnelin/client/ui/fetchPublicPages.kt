/*
 * Wraps the repository's page-list request so failures become a failed Result.
 */
package ru.dalnelin.client.ui

import ru.dalnelin.client.data.PublicPage

internal suspend fun DalnelinViewModel.fetchPublicPages(): Result<List<PublicPage>> = runCatching { repository.publicPages() }
