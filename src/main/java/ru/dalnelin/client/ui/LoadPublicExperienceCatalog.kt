/*
 * Fetches one page of public listings that match the given catalog filter.
 */
package ru.dalnelin.client.ui

import ru.dalnelin.client.data.CatalogFilter
import ru.dalnelin.client.data.CatalogPage

internal class LoadPublicExperienceCatalog(
    private val model: DalnelinViewModel,
    private val currentFilter: CatalogFilter,
) {
    /**
     * runCatching turns any exception thrown by the repository into Result.failure, so the caller
     * handles the error.
     */
    suspend operator fun invoke(): Result<CatalogPage> = runCatching {
        model.repository.publicListings(currentFilter)
    }
}
