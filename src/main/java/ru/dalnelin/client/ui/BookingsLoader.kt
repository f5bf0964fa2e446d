/*
 * Fetches the booking list, returning any thrown error as a failed Result instead of throwing.
 */
package ru.dalnelin.client.ui

import ru.dalnelin.client.data.Booking

class BookingsLoader(private val model: DalnelinViewModel) {
    suspend fun load(): Result<List<Booking>> = try {
        Result.success(model.repository.bookings())
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
