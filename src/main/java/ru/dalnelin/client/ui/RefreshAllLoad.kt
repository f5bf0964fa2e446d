/*
 * Refreshes all screen data by starting six loads in parallel inside one coroutine scope and
 * merging them into a single LoadedData. The summary is required, while every other load falls
 * back to summary contents or current state when it fails.
 */
package ru.dalnelin.client.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun DalnelinViewModel.loadAll(): DalnelinViewModel.LoadedData = coroutineScope {
    val summaryDeferred = async { loadSummary() }
    val bookingsDeferred = async { loadBookings() }
    val documentsDeferred = async { loadDocuments() }
    val notificationsDeferred = async { loadNotifications() }
    val inquiriesDeferred = async { loadInquiries() }
    val documentTypesDeferred = async { loadDocumentTypes() }

    // The summary is awaited directly, so if it throws, coroutineScope cancels the sibling loads
    // and rethrows.
    val summary = summaryDeferred.await()
    // A failed notification load becomes null, so the list and unread count both keep their
    // current values together.
    val notificationFeed = notificationsDeferred.await().getOrNull()
    DalnelinViewModel.LoadedData(
        summary = summary,
        bookings = bookingsDeferred.await().getOrElse { summary.bookings },
        documents = documentsDeferred.await().getOrElse { summary.documents },
        documentTypes = documentTypesDeferred.await().getOrElse { _state.value.documentTypes },
        notifications = notificationFeed?.items ?: _state.value.notifications,
        unreadNotifications = notificationFeed?.unreadCount ?: _state.value.unreadNotifications,
        inquiries = inquiriesDeferred.await().getOrElse { _state.value.inquiries },
    )
}
