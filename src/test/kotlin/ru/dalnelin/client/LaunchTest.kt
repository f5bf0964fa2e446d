/*
 * Checks a cold launch against ApiStandIn. The public home shows its directions and a listing, the
 * updates notification channel exists, and each of the two background works is enqueued exactly
 * once under its unique name.
 */
package ru.dalnelin.client

import android.app.NotificationManager
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun launchShowsPublicHomeFromStandIn() {
        launch()
        waitText("Популярные направления")
        waitText("Владивосток")
        waitText("Яхта «Аврора»")
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("dalnelin_updates"))
        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("dalnelin-push-token-sync").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("dalnelin-notification-feed-fallback").get().size)
    }
}
