/*
 * Runs the periodic token resync for a signed-in user. It reports success whatever sync() returns,
 * so a failure waits for the next 12-hour run rather than being retried.
 */
package ru.dalnelin.client.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.dalnelin.client.DalnelinApplication

class PushSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as DalnelinApplication
        if (!app.container.session.isAuthenticated) return Result.success()
        app.container.pushRegistrar.sync()
        return Result.success()
    }
}
