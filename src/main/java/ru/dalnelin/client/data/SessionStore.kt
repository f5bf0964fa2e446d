/*
 * Keeps the signed-in session and push registration state in encrypted shared preferences. Token
 * responses are stored through save or updateTokens. Push state is handled by savePushDevice,
 * markPushUnavailable and clearPushDevice, and clear wipes everything. The read properties query
 * the preferences on every access and cache nothing.
 */
package ru.dalnelin.client.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(context: Context) {
    /**
     * Preference keys are encrypted with AES256-SIV and values with AES256-GCM, both under a
     * keystore-backed master key.
     */
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "dalnelin_secure_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Missing keys read as empty strings, and orEmpty turns a null result into an empty string
     * too.
     */
    val accessToken: String get() = preferences.getString(KEY_ACCESS, "").orEmpty()
    val refreshToken: String get() = preferences.getString(KEY_REFRESH, "").orEmpty()
    val expiresAt: String get() = preferences.getString(KEY_EXPIRES, "").orEmpty()
    val email: String get() = preferences.getString(KEY_EMAIL, "").orEmpty()
    val fullName: String get() = preferences.getString(KEY_NAME, "").orEmpty()
    /**
     * Role defaults to client, so an empty or cleared store still reports client.
     */
    val role: String get() = preferences.getString(KEY_ROLE, "client").orEmpty()
    val pushDeviceId: String get() = preferences.getString(KEY_PUSH_DEVICE, "").orEmpty()
    val pushRegistered: Boolean get() = preferences.getBoolean(KEY_PUSH_REGISTERED, false)
    /**
     * Only checks that both tokens are non-blank; expiresAt is ignored, so an expired session
     * still counts.
     */
    val isAuthenticated: Boolean get() = accessToken.isNotBlank() && refreshToken.isNotBlank()

    /**
     * All six fields go in one edit batch, so tokens and profile change together while push fields
     * stay untouched.
     */
    fun save(response: TokenResponse) {
        preferences.edit()
            .putString(KEY_ACCESS, response.accessToken)
            .putString(KEY_REFRESH, response.refreshToken)
            .putString(KEY_EXPIRES, response.expiresAt)
            .putString(KEY_EMAIL, response.user.email)
            .putString(KEY_NAME, response.user.fullName)
            .putString(KEY_ROLE, response.user.role)
            .apply()
    }

    /**
     * Same as save, so a refresh also overwrites email, name and role.
     */
    fun updateTokens(response: TokenResponse) = save(response)

    fun savePushDevice(id: String) {
        preferences.edit()
            .putString(KEY_PUSH_DEVICE, id)
            .putBoolean(KEY_PUSH_REGISTERED, true)
            .apply()
    }

    /**
     * Drops the flag but keeps the device id, unlike clearPushDevice.
     */
    fun markPushUnavailable() {
        preferences.edit().putBoolean(KEY_PUSH_REGISTERED, false).apply()
    }

    fun clearPushDevice() {
        preferences.edit().remove(KEY_PUSH_DEVICE).putBoolean(KEY_PUSH_REGISTERED, false).apply()
    }

    /**
     * Removes every key, including push state.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EXPIRES = "expires_at"
        const val KEY_EMAIL = "email"
        const val KEY_NAME = "full_name"
        const val KEY_ROLE = "role"
        const val KEY_PUSH_DEVICE = "push_device_id"
        const val KEY_PUSH_REGISTERED = "push_registered"
    }
}
