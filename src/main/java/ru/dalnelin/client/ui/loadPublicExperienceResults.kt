package ru.dalnelin.client.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import ru.dalnelin.client.data.CatalogFilter

/**
 * The four requests run concurrently. The scope returns only after all of them finish, and each
 * fetch already catches its own failure.
 */
internal suspend fun DalnelinViewModel.loadPublicExperienceResults(currentFilter: CatalogFilter): DalnelinViewModel.PublicExperienceResults = coroutineScope {
    val homeDeferred = async { fetchPublicHome() }
    val categoriesDeferred = async { fetchPublicCategories() }
    val catalogDeferred = async { fetchPublicCatalog(currentFilter) }
    val pagesDeferred = async { fetchPublicPages() }

    // Each part keeps its own Result so one failed request does not discard the others.
    DalnelinViewModel.PublicExperienceResults(
        homeDeferred.await(),
        categoriesDeferred.await(),
        catalogDeferred.await(),
        pagesDeferred.await(),
    )
}
