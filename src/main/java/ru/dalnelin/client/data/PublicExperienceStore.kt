/*
 * Stores the user's privacy choice and a support session (ticket ID plus access token) in
 * encrypted shared preferences opened at construction. Both booleans read false until
 * savePrivacyChoice writes them together; supportSession returns a session only when both strings
 * are non-blank, saveSupportSession ignores blank input, and clearSupportSession drops both keys
 * in one edit.
 */
package ru.dalnelin.client.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class PublicExperienceStore(context: Context) {
    /**
     * Key names use deterministic AES256-SIV so lookups by name still work; values use AES256-GCM.
     */
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "dalnelin_public_experience",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Stays false until savePrivacyChoice runs, whatever analytics value was chosen.
     */
    val privacyChoiceMade: Boolean
        get() = preferences.getBoolean(KEY_PRIVACY_CHOICE_MADE, false)

    val analyticsEnabled: Boolean
        get() = preferences.getBoolean(KEY_ANALYTICS_ENABLED, false)

    fun savePrivacyChoice(analyticsEnabled: Boolean) {
        preferences.edit()
            .putBoolean(KEY_PRIVACY_CHOICE_MADE, true)
            .putBoolean(KEY_ANALYTICS_ENABLED, analyticsEnabled)
            .apply()
    }

    fun supportSession(): PublicSupportSession? {
        val ticketId = preferences.getString(KEY_SUPPORT_TICKET, "").orEmpty()
        val accessToken = preferences.getString(KEY_SUPPORT_TOKEN, "").orEmpty()
        // Only one of the two values stored counts as no session.
        return if (ticketId.isBlank() || accessToken.isBlank()) null else PublicSupportSession(ticketId, accessToken)
    }

    fun saveSupportSession(ticketId: String, accessToken: String) {
        // Skipping blank input keeps any previously saved session intact.
        if (ticketId.isBlank() || accessToken.isBlank()) return
        preferences.edit()
            .putString(KEY_SUPPORT_TICKET, ticketId)
            .putString(KEY_SUPPORT_TOKEN, accessToken)
            .apply()
    }

    fun clearSupportSession() {
        preferences.edit().remove(KEY_SUPPORT_TICKET).remove(KEY_SUPPORT_TOKEN).apply()
    }

    private companion object {
        const val KEY_PRIVACY_CHOICE_MADE = "privacy_choice_made"
        const val KEY_ANALYTICS_ENABLED = "analytics_enabled"
        const val KEY_SUPPORT_TICKET = "public_support_ticket_id"
        const val KEY_SUPPORT_TOKEN = "public_support_access_token"
    }
}
