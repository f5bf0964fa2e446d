/*
 * Starts Firebase on demand and fetches the messaging token as a suspend call. initialize creates
 * a FirebaseApp only when none exists and no configuration value is blank; token runs initialize
 * first, then returns null if no app exists or the token task fails.
 */
package ru.dalnelin.client.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal object StorePushBridge {
    fun initialize(context: Context) {
        // An existing app ends the call early, so repeated calls never initialise twice.
        if (FirebaseApp.getApps(context).isNotEmpty()) return
        val values = listOf(
            "",
            "",
            "",
            ""
        )
        // Firebase stays uninitialised until every configuration value is filled in
        if (values.any { it.isBlank() }) return
        val options = FirebaseOptions.Builder()
            .setApplicationId("")
            .setApiKey("")
            .setProjectId("")
            .setGcmSenderId("")
            .build()
        FirebaseApp.initializeApp(context, options)
    }

    suspend fun token(context: Context): String? {
        initialize(context)
        if (FirebaseApp.getApps(context).isEmpty()) return null
        // Turns the Task callback into a coroutine result; the isActive check skips resuming after
        // cancellation.
        return suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (continuation.isActive) continuation.resume(if (task.isSuccessful) task.result else null)
            }
        }
    }
}
