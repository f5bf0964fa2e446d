/*
 * Fetches notifications from the repository; any thrown exception becomes a failed Result.
 */
package ru.dalnelin.client.ui

internal suspend fun fetchNotifications(model: DalnelinViewModel) = runCatching {
    model.repository.notifications()
}
