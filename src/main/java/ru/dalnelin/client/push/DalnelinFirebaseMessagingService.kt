/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token calls PushRegistrar.schedule, and
 * each incoming message is shown as a local notification through NotificationPublisher.show.
 */
package ru.dalnelin.client.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DalnelinFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushRegistrar.schedule(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Notification-payload title and body take priority over data fields; the id falls back to
        // the message id and the title to "Storefront".
        NotificationPublisher.show(
            context = applicationContext,
            id = data["notification_id"].orEmpty().ifBlank { message.messageId.orEmpty() },
            title = message.notification?.title ?: data["title"].orEmpty().ifBlank { "Storefront" },
            body = message.notification?.body ?: data["body"].orEmpty(),
            deepLink = data["deep_link"].orEmpty()
        )
    }
}
