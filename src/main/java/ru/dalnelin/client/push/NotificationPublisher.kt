/*
 * Creates the updates notification channel and posts notifications that open MainActivity through
 * an app deep link. Shown ids are kept in private SharedPreferences, so the same id is not shown
 * twice. createChannel must run before show(), because the builder posts to the channel id it
 * creates. Both the fallback worker and other callers go through show().
 */
package ru.dalnelin.client.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.dalnelin.client.MainActivity
import ru.dalnelin.client.R

object NotificationPublisher {
    private const val CHANNEL_ID = "dalnelin_updates"
    private const val SHOWN_PREFS = "dalnelin_shown_notifications"

    /**
     * NotificationChannel needs API 26 or higher. Creating a channel whose id already exists only
     * updates its name and description, so calling this again is harmless.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_updates),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.notification_channel_updates_description)
            enableVibration(true)
            setShowBadge(true)
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun show(context: Context, id: String, title: String, body: String, deepLink: String) {
        // Blank ids skip deduplication here and are never remembered below, so they are posted
        // every time.
        if (id.isNotBlank() && wasShown(context, id)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // On Android 13 and later, a missing POST_NOTIFICATIONS grant drops the notification
            // without recording it, so it can still appear once permission is granted.
            return
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            data = Uri.parse("dalnelin://open?path=" + Uri.encode(normalizeDeepLink(deepLink)))
        }
        // The request code and the notification id both come from id.hashCode(). A repeated id
        // therefore replaces its earlier notification, and FLAG_UPDATE_CURRENT refreshes that
        // intent's data.
        val pendingIntent = PendingIntent.getActivity(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(context.getColor(R.color.dalnelin_accent))
            .setContentTitle(title.ifBlank { "Dalnelin" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        NotificationManagerCompat.from(context).notify(id.hashCode(), notification)
        if (id.isNotBlank()) rememberShown(context, id)
    }

    /**
     * SharedPreferences forbids changing the set it returns, so a copy is edited and written back.
     * The set is capped at 120 ids by removing entries in the set's iteration order.
     */
    fun rememberShown(context: Context, id: String) {
        val prefs = context.getSharedPreferences(SHOWN_PREFS, Context.MODE_PRIVATE)
        val set = prefs.getStringSet("ids", emptySet()).orEmpty().toMutableSet()
        set.add(id)
        while (set.size > 120) set.remove(set.first())
        prefs.edit().putStringSet("ids", set).apply()
    }

    private fun wasShown(context: Context, id: String): Boolean {
        val prefs = context.getSharedPreferences(SHOWN_PREFS, Context.MODE_PRIVATE)
        return id in prefs.getStringSet("ids", emptySet()).orEmpty()
    }

    private fun normalizeDeepLink(value: String): String =
        if (value.startsWith('/')) value else "/dashboard"
}
