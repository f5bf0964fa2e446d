/*
 * Registers the device's push token with the backend and records the result in SessionStore. The
 * session's push state controls whether the feed fallback worker does anything. The companion
 * schedules two periodic jobs: a token resync every 12 hours and a feed fallback every 15 minutes.
 * Both jobs need a network connection.
 */
package ru.dalnelin.client.push

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dalnelin.client.data.SessionStore
import ru.dalnelin.client.data.DalnelinApi

class PushRegistrar(
    private val context: Context,
    private val api: DalnelinApi,
    private val session: SessionStore
) {
    /**
     * This runs on the IO dispatcher and returns true only after the backend accepts the token. A
     * missing token or a failed call marks push as unavailable, which lets the fallback worker
     * take over.
     */
    suspend fun sync(): Boolean = withContext(Dispatchers.IO) {
        if (!session.isAuthenticated) return@withContext false
        // An exception from the bridge is treated the same as an empty token.
        val token = runCatching { StorePushBridge.token(context) }.getOrNull().orEmpty()
        if (token.isBlank()) {
            session.markPushUnavailable()
            return@withContext false
        }
        val result = runCatching { api.registerPush("fcm", token) }
        result.onSuccess { session.savePushDevice(it.id) }
        if (result.isFailure) session.markPushUnavailable()
        result.isSuccess
    }

    suspend fun unregister() {
        val deviceId = session.pushDeviceId
        if (deviceId.isNotBlank()) {
            // A backend failure is ignored, and the local device id is cleared whatever the
            // outcome.
            runCatching { api.disablePush(deviceId) }
        }
        session.clearPushDevice()
    }

    companion object {
        private const val SYNC_WORK = "dalnelin-push-token-sync"
        private const val FALLBACK_WORK = "dalnelin-notification-feed-fallback"

        /**
         * UPDATE keeps an already enqueued unique job but applies the new spec, so calling this on
         * every start does not stack duplicate jobs. Fifteen minutes is the shortest periodic
         * interval WorkManager allows.
         */
        fun schedule(context: Context) {
            val network = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                SYNC_WORK,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<PushSyncWorker>(12, TimeUnit.HOURS)
                    .setConstraints(network)
                    .build()
            )
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                FALLBACK_WORK,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<NotificationFallbackWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(network)
                    .build()
            )
        }
    }
}
