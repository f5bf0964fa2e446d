/*
 * Wraps the repository's home-page request so failures become a failed Result.
 */
package ru.dalnelin.client.ui

import ru.dalnelin.client.data.PublicHome

internal suspend fun DalnelinViewModel.fetchPublicHome(): Result<PublicHome> = runCatching { repository.publicHome() }
