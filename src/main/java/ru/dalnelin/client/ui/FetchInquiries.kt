/*
 * Fetches listing inquiries from the repository; any thrown exception becomes a failed Result.
 */
package ru.dalnelin.client.ui

internal suspend fun fetchInquiries(model: DalnelinViewModel) = runCatching {
    model.repository.listingInquiries()
}
