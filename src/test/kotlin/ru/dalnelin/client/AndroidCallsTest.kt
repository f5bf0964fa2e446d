/*
 * Tests of the entry points the Android platform calls. These are the messaging service that posts
 * notifications and reschedules token sync, the two WorkManager workers, and deep links arriving
 * at launch or as new intents. Pushes are passed straight to a service instance set up by
 * Robolectric. Workers are built with TestListenableWorkerBuilder and run through doWork. Posted
 * notifications are read back from the shadow NotificationManager. Each test grants or denies the
 * notification permission before anything is posted.
 */
package ru.dalnelin.client

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dalnelin.client.data.CreateBookingRequest
import ru.dalnelin.client.data.SessionStore
import ru.dalnelin.client.push.DalnelinFirebaseMessagingService
import ru.dalnelin.client.push.NotificationFallbackWorker
import ru.dalnelin.client.push.PushSyncWorker

class AndroidCallsTest : AppTest() {
    /**
     * A getter, so each read returns every notification posted so far rather than a snapshot.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Uses a fixed title and body. The id becomes both the message id suffix and notification_id,
     * so sending the same id twice exercises duplicate handling.
     */
    private fun push(id: String, link: String) {
        Robolectric.setupService(DalnelinFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("dalnelin@fcm").setMessageId("m-$id")
                .addData("notification_id", id).addData("title", "Заявка подтверждена").addData("body", "Ждём вас").addData("deep_link", link)
                .build(),
        )
    }

    /** Delivers the intent as Android does to the running activity (launch mode singleTop). */
    private fun newIntent(intent: Intent) {
        scenario!!.onActivity {
            val launched = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
            // ActivityScenario follows the activity by its launch intent; without it, close() waits forever.
            it.intent = launched
        }
        // Lets composition process the navigation that the new intent caused before the test looks
        // at the screen.
        compose.waitForIdle()
    }

    private fun signInSilently() = runBlocking { app.container.repository.login("anna@example.test", "Volna-2026", CaptchaActivity.LOCAL_TOKEN) }

    @Test
    fun pushMessageIsShownOnceAndItsTapOpensTheBooking() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("n9", "/bookings/b1")
        // The repeated id must not post a second notification.
        push("n9", "/bookings/b1")
        val notification = shown.single()
        assertEquals("dalnelin_updates", notification.channelId)
        assertEquals("Заявка подтверждена", notification.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The tap reopens MainActivity through the app's own scheme, with the path URI-encoded, so
        // each slash becomes %2F.
        assertEquals("dalnelin://open?path=%2Fbookings%2Fb1", tap.dataString)
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        signIn()
        newIntent(tap)
        waitText("Заявка · Ждёт подтверждения владельца")
    }

    @Test
    fun pushWithoutPermissionPostsNothingUntilGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission denied nothing is posted, and the id is not remembered as shown,
        // because the same id posts once the permission is granted.
        push("n10", "profile")
        assertTrue(shown.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("n10", "profile")
        // The link "profile" ends up as the dashboard path in the tap intent.
        assertEquals("dalnelin://open?path=%2Fdashboard", shadowOf(shown.single().contentIntent).savedIntent.dataString)
    }

    @Test
    fun newTokenSchedulesTheSyncAgain() {
        val work = WorkManager.getInstance(app)
        // Cancels and prunes all existing work, so the count below sees only what onNewToken
        // enqueued.
        work.cancelAllWork().result.get()
        work.pruneWork().result.get()
        Robolectric.setupService(DalnelinFirebaseMessagingService::class.java).onNewToken("rotated")
        assertEquals(1, work.getWorkInfosForUniqueWork("dalnelin-push-token-sync").get().count { !it.state.isFinished })
    }

    @Test
    fun pushSyncWithoutTokenMarksPushUnavailable() {
        val session = SessionStore(app)
        // With no session the worker still succeeds. After sign-in with an old device id saved, it
        // marks push unregistered, keeps the old id and creates no push device record.
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<PushSyncWorker>(app).build().doWork() })
        signInSilently()
        session.savePushDevice("pd-old")
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<PushSyncWorker>(app).build().doWork() })
        assertFalse(session.pushRegistered)
        assertEquals("pd-old", session.pushDeviceId)
        assertTrue(api.records("push_devices").isEmpty())
    }

    @Test
    fun fallbackShowsAtMostFiveUnreadOnceAndOnlyWithoutPush() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signInSilently()
        // Four bookings on consecutive days, each with its own request id, add unread
        // notifications to the seeded ones. Together they exceed the five the fallback may show.
        repeat(4) { day ->
            runBlocking {
                app.container.repository.createBooking(
                    CreateBookingRequest(
                        listingId = "lst-2", requestId = "r$day", startAt = "2027-08-1$day", endAt = "2027-08-1$day",
                        offerAccepted = true, personalDataConsentAccepted = true, privacyPolicyAccepted = true, captchaToken = "t",
                    ),
                )
            }
        }
        val worker = { runBlocking { TestListenableWorkerBuilder<NotificationFallbackWorker>(app).build().doWork() } }
        SessionStore(app).savePushDevice("pd-1")
        // While a push device is saved, the fallback posts nothing.
        worker()
        assertTrue(shown.isEmpty())
        SessionStore(app).markPushUnavailable()
        assertEquals(ListenableWorker.Result.success(), worker())
        assertEquals(5, shown.size)
        // A third run posts nothing new, so each unread notification is shown at most once.
        worker()
        assertEquals(5, shown.size)
    }

    @Test
    fun deepLinksOpenListingsAtLaunchAndThroughNewIntents() {
        // The listing opens both from the launch intent and from a web link delivered later. After
        // an unknown path arrives, closing the listing must lead back to the public home.
        launch("dalnelin://open?path=%2Flistings%2Fyacht-aurora")
        waitText("Двухмачтовая яхта")
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://lk.client-app.example/listings/boat-strela")))
        waitText("Катер на 6 человек")
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalnelin://open?path=%2Fnowhere")))
        viewModel().closeListing()
        waitText("Популярные направления")
    }

    @Test
    fun signedInDeepLinksOpenSectionsAndUnknownPathOpensDashboard() {
        // Each known path opens its section. An unknown path falls back to the dashboard greeting.
        signIn()
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalnelin://open?path=%2Fdocuments")))
        waitText("Паспорт Анны")
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://lk.client-app.example/messages/i1")))
        waitText("Да, небольшую можно.")
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://lk.client-app.example/profile")))
        waitText("anna@example.test")
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalnelin://open?path=%2Fsupport")))
        waitText("consultation")
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalnelin://open?path=%2Fsomewhere%2Felse")))
        waitText("Здравствуйте, Анна Морская")
    }
}
