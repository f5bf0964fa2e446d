/*
 * Keeps favorite listing keys as one string set in private SharedPreferences, and toggle flips a
 * key's membership and writes the whole set back.
 */
package ru.dalnelin.client.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** The key a listing is kept under among the favorites; the UI checks membership with it too. */
fun Listing.favoriteKey(): String = listingId.ifBlank { id }.ifBlank { slug }

class FavoritesStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * toSet copies the stored set so it is never changed in place; a missing key yields empty.
     */
    fun ids(): Set<String> = preferences.getStringSet(KEY_IDS, emptySet())?.toSet().orEmpty()

    fun toggle(listing: Listing): Set<String> {
        val key = listing.favoriteKey()
        // With no usable key, nothing is written.
        if (key.isBlank()) return ids()

        val next = ids().toMutableSet()
        // add returns false for a key already present, which then removes it.
        if (!next.add(key)) next.remove(key)

        preferences.edit { putStringSet(KEY_IDS, next) }
        return next
    }

    private companion object {
        const val PREFERENCES = "dalnelin_public_favorites"
        const val KEY_IDS = "listing_ids"
    }
}
