/*
 * Waits 380 ms before non-immediate filter changes, then refetches the catalog with showFullLoader
 * off.
 */
package ru.dalnelin.client.ui

import kotlinx.coroutines.delay
import ru.dalnelin.client.data.CatalogFilter

internal suspend fun DalnelinViewModel.updateCatalogFilterBody(immediate: Boolean, next: CatalogFilter) {
    if (!immediate) delay(380)
    fetchCatalog(filter = next, showFullLoader = false)
}
