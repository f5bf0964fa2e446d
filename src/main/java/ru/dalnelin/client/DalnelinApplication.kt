/*
 * Runs process-wide startup and supplies the app's shared Coil image loader. onCreate creates the
 * notification channel, initializes the push bridge, schedules push registration, and then warms
 * frequently used images through the lazily built container.
 */
package ru.dalnelin.client

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import ru.dalnelin.client.push.NotificationPublisher
import ru.dalnelin.client.push.PushRegistrar
import ru.dalnelin.client.push.StorePushBridge

open class DalnelinApplication : Application(), ImageLoaderFactory {
    /**
     * Created on first access and reused afterwards.
     */
    val container: AppContainer by lazy { AppContainer(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        NotificationPublisher.createChannel(this)
        StorePushBridge.initialize(this)
        PushRegistrar.schedule(this)
        container.imagePrefetcher.warmFrequentImages()
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                // Up to 20% of the app's available memory.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.20)
                    .strongReferencesEnabled(true)
                    .weakReferencesEnabled(true)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("dalnelin_public_images"))
                    .maxSizePercent(0.03)
                    .minimumMaxSizeBytes(96L * 1024L * 1024L)
                    .maximumMaxSizeBytes(512L * 1024L * 1024L)
                    .build()
            }
            .respectCacheHeaders(true)
            .networkObserverEnabled(true)
            .crossfade(160)
            .build()
    }
}
