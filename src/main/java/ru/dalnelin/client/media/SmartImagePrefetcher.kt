/*
 * Queues background image loads so that frequent, catalog and gallery images are already cached
 * when shown. Each warm method resolves URLs, caps how many it takes by whether the active network
 * is metered, and passes them to enqueue. Catalog and gallery URLs come from MediaUrlResolver
 * against the build's API base URL.
 */
package ru.dalnelin.client.media

import android.content.Context
import android.net.ConnectivityManager
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import ru.dalnelin.client.BuildConfig
import ru.dalnelin.client.data.Listing

class SmartImagePrefetcher(
    private val context: Context,
    private val imageLoader: ImageLoader,
    private val accessStore: ImageAccessStore,
) {
    fun warmFrequentImages() {
        // Takes 2 items on a metered network, otherwise 10.
        val limit = if (isMetered()) 2 else 10
        enqueue(accessStore.frequent(limit))
    }

    fun warmCatalog(listings: List<Listing>) {
        // The sequence is lazy, so listings are resolved only until limit distinct non-blank URLs
        // are found.
        val limit = if (isMetered()) 3 else 12
        enqueue(
            listings.asSequence()
                .map { MediaUrlResolver.primary(it, BuildConfig.API_BASE_URL).url }
                .filter(String::isNotBlank)
                .distinct()
                .take(limit)
                .toList(),
        )
    }

    fun warmGallery(listing: Listing) {
        val limit = if (isMetered()) 2 else 6
        // Warms preview URLs, not full-size ones.
        enqueue(MediaUrlResolver.gallery(listing, BuildConfig.API_BASE_URL).map { it.previewUrl }.take(limit))
    }

    private fun enqueue(urls: List<String>) {
        urls.forEach { url ->
            imageLoader.enqueue(
                ImageRequest.Builder(context)
                    .data(url)
                    .memoryCacheKey(url)
                    .diskCacheKey(url)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .size(PREFETCH_WIDTH, PREFETCH_HEIGHT)
                    .build(),
            )
        }
    }

    private fun isMetered(): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Without a ConnectivityManager the network counts as metered, which selects the smaller
        // limits.
        return connectivity?.isActiveNetworkMetered ?: true
    }

    private companion object {
        const val PREFETCH_WIDTH = 960
        const val PREFETCH_HEIGHT = 640
    }
}
