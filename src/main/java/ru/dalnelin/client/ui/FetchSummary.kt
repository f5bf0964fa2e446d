/*
 * Returns the repository summary unwrapped, so exceptions reach the caller, unlike the runCatching
 * fetchers.
 */
package ru.dalnelin.client.ui

internal suspend fun fetchSummary(model: DalnelinViewModel) = model.repository.summary()
