/*
 * Wraps the repository's category request so failures become a failed Result.
 */
package ru.dalnelin.client.ui

import ru.dalnelin.client.data.CatalogCategory

internal suspend fun DalnelinViewModel.fetchPublicCategories(): Result<List<CatalogCategory>> = runCatching { repository.categories() }
