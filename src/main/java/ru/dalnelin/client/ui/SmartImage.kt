/*
 * Builds a Coil ImageRequest for a raw media reference. The reference and version are resolved to
 * an absolute URL against the API base, each non-blank URL is recorded in the application's image
 * access store, and the request caches under that URL.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil.request.CachePolicy
import coil.request.ImageRequest
import ru.dalnelin.client.BuildConfig
import ru.dalnelin.client.DalnelinApplication
import ru.dalnelin.client.media.MediaUrlResolver

@Composable
fun rememberSmartImageModel(raw: String, version: String = ""): ImageRequest {
    val context = LocalContext.current
    // Throws ClassCastException if the application is not DalnelinApplication.
    val app = context.applicationContext as DalnelinApplication
    // Resolution reruns only when raw or version changes.
    val resolved = remember(raw, version) {
        MediaUrlResolver.absolute(raw, version, BuildConfig.API_BASE_URL)
    }

    // Keyed on the URL, so recording runs once per URL change rather than on every recomposition.
    LaunchedEffect(resolved) {
        if (resolved.isNotBlank()) {
            app.container.imageAccessStore.record(resolved)
        }
    }

    // Using the URL as both cache keys lets equal URLs share cached entries; crossfade lasts 160
    // ms.
    return remember(resolved) {
        ImageRequest.Builder(context)
            .data(resolved)
            .memoryCacheKey(resolved)
            .diskCacheKey(resolved)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .crossfade(160)
            .build()
    }
}
