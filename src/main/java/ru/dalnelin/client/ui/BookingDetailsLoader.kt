/*
 * Fetches a booking's timeline, chat and participants from the view model's repository at the same
 * time and returns each outcome as its own Result in one Triple.
 */
package ru.dalnelin.client.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import ru.dalnelin.client.data.Booking
import ru.dalnelin.client.data.BookingParticipant
import ru.dalnelin.client.data.ChatMessage
import ru.dalnelin.client.data.TimelineEvent

class BookingDetailsLoader(
    private val model: DalnelinViewModel,
    private val id: String,
    private val booking: Booking,
) {
    suspend fun load(): Triple<
        Result<List<TimelineEvent>>,
        Result<List<ChatMessage>>,
        Result<List<BookingParticipant>>,
        > = coroutineScope {
        // Each child catches its own error into a Result, so one failed request does not stop the
        // other two.
        val timeline = async {
            try {
                Result.success(model.repository.bookingTimeline(id))
            } catch (error: Throwable) {
                Result.failure(error)
            }
        }
        val chat = async {
            // With chat disabled no request is made, and the empty success looks the same as an
            // empty chat.
            if (booking.contactOptions.chatEnabled) {
                try {
                    Result.success(model.repository.chat(id))
                } catch (error: Throwable) {
                    Result.failure(error)
                }
            } else {
                Result.success(emptyList())
            }
        }
        val participants = async {
            try {
                Result.success(model.repository.participants(id))
            } catch (error: Throwable) {
                Result.failure(error)
            }
        }
        // Waits for all three; the Triple keeps timeline, chat, participants order.
        Triple(timeline.await(), chat.await(), participants.await())
    }
}
