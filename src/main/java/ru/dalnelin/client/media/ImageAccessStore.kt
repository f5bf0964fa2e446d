package ru.dalnelin.client.media

import android.content.Context
import androidx.core.content.edit

/**
 * Counts how often each image URL is shown, so the most frequent ones can be warmed at launch.
 */
class ImageAccessStore(context: Context) {
    private val preferences = context.getSharedPreferences("dalnelin_image_access", Context.MODE_PRIVATE)

    fun record(url: String) {
        if (url.isBlank()) return
        preferences.edit { putInt(url, preferences.getInt(url, 0) + 1) }
    }

    fun frequent(limit: Int): List<String> =
        preferences.all.entries
            .sortedByDescending { (it.value as? Int) ?: 0 }
            .take(limit)
            .map { it.key }
}
