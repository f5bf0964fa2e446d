/*
 * Shows unread notifications from the server feed when the user is signed in but push delivery is
 * not registered, acting as a polling substitute for push. It reads the session and repository
 * from the application container. It hands at most five items to NotificationPublisher, which
 * skips ids it has already shown. A failed fetch or display asks WorkManager to retry.
 */
package ru.dalnelin.client.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.dalnelin.client.DalnelinApplication

class NotificationFallbackWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as DalnelinApplication).container
        // Signed-out users and devices with registered push end the run as success, so nothing is
        // retried.
        if (!container.session.isAuthenticated || container.session.pushRegistered) return Result.success()
        return runCatching {
            val feed = container.repository.notifications()
            // Only the first five unread items in feed order are shown. Running every 15 minutes
            // does not repeat them, because the publisher remembers ids it has shown.
            feed.items
                .filterNot { it.read }
                .take(5)
                .forEach { item ->
                    NotificationPublisher.show(
                        context = applicationContext,
                        id = item.id,
                        title = item.title,
                        body = item.body,
                        deepLink = item.deepLink
                    )
                }
            Result.success()
        }.getOrElse {
            // Any exception thrown by the fetch or by show() lands here, and WorkManager retries
            // with backoff instead of waiting for the next period.
            Result.retry()
        }
    }
}
