/*
 * Robolectric tests of the signed-in cabinet: the dashboard summary, notifications, booking
 * details, participants, new bookings from the catalog, companions, and reloading on return to the
 * foreground. Booking details cover the timeline, chat and cancelling. Each test signs in as the
 * default seeded client, then checks view-model state and the API's records alongside visible
 * text. The last test swaps the mock server's dispatcher so chosen paths fail, and restores the
 * shared API as dispatcher in a finally block. The server is shared by all tests.
 */
package ru.dalnelin.client

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CabinetJobsTest : AppTest() {
    /**
     * Replaces the field's text, so a prefilled value is overwritten rather than extended.
     */
    private fun field(label: String, text: String) =
        compose.onAllNodes(hasText(label) and hasSetTextAction())[0].performTextReplacement(text)

    private fun openBooking(title: String) {
        click("Заявки")
        click(title)
        // The detail sections load after the booking is opened, so later checks wait for that to
        // finish.
        waitFor { !state().detailLoading }
    }

    /**
     * Picks one of several equal buttons by position. Index 1 is the second match, e.g. the entry
     * just added after a seeded one.
     */
    private fun clickNth(text: String, index: Int) {
        compose.onAllNodes(hasText(text) and hasClickAction())[index].performClick()
        compose.waitForIdle()
    }

    /**
     * Checks once, without waiting, so it is only meaningful after a wait proving the screen has
     * already updated.
     */
    private fun noText(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    @Test
    fun dashboardShowsSummaryAndQuickActionsLead() {
        signIn()
        waitText("Здравствуйте, Анна Морская")
        val summary = state().summary
        assertEquals(2, summary.activeBookings)
        assertEquals(1, summary.upcomingTrips)
        assertEquals(127_500L, summary.balanceDue)
        // 127500 is formatted with a group separator, so only the leading "127" is matched as a
        // substring.
        waitText("127")
        click("Мои заявки")
        waitText("Ждёт подтверждения владельца")
        click("Кабинет")
        click("Документы и участники")
        waitText("Паспорт Анны")
    }

    @Test
    fun notificationsAreMarkedReadOneThenAll() {
        signIn()
        waitText("Новых: 2")
        click("Ещё")
        waitText("непрочитанных 2")
        click("Отметить прочитанным")
        waitText("непрочитанных 1")
        click("Прочитать все")
        waitText("непрочитанных 0")
        assertTrue(state().notifications.all { it.read })
    }

    @Test
    fun bookingDetailLoadsTimelineChatParticipantsAndCancels() {
        signIn()
        openBooking("Яхта «Аврора»")
        waitText("Заявка создана")
        waitText("Иван Морской")
        waitText("Жилет для ребёнка будет.")
        // Opening the booking must mark the owner's chat message read on the server.
        waitFor { api.records("chat").single()["read"]!!.jsonPrimitive.content == "true" }
        click("Отменить")
        waitFor { state().selectedBooking?.status == "cancelled" }
        waitText("Заявка · Отменена")
        assertTrue(noText("Отменить"))
        assertEquals("cancelled", state().bookings.single { it.id == "b1" }.status)
    }

    @Test
    fun cancelIsOfferedOnlyForOpenStatusesAndChatOnlyWhenEnabled() {
        signIn()
        openBooking("Сапборды в лагуне")
        waitText("Владелец подтвердил заявку")
        assertTrue(noText("Отменить"))
        assertTrue(noText("Чат с владельцем"))
        assertTrue(state().chat.isEmpty())
    }

    @Test
    fun bookingIsCreatedFromListingWithDatesAndCaptcha() {
        signIn()
        click("Каталог")
        click("Катер «Стрела»")
        click("Забронировать")
        // Both pickers are confirmed with their default selection, so start and end come out
        // equal, as asserted below.
        click("Начало")
        click("Готово")
        click("Окончание")
        click("Готово")
        field("Участников", "3")
        field("Комментарий", "С ребёнком")
        click("Принимаю оферту")
        click("Отправить заявку")
        passCaptcha()
        waitFor { state().bookings.any { it.listingSlug == "boat-strela" } }
        // The new booking is expected first in the list.
        val booking = state().bookings.first()
        assertEquals(3, booking.participants)
        assertEquals(booking.startAt, booking.endAt)
        waitText("Катер «Стрела»")
        waitText("Новая")
    }

    @Test
    fun chatMessageIsSent() {
        signIn()
        openBooking("Яхта «Аврора»")
        type("Сообщение", "Будем в 10:00")
        click("Отправить")
        waitFor { state().chat.any { it.body == "Будем в 10:00" && it.mine } }
        assertTrue(api.records("chat").any { it["body"]!!.jsonPrimitive.content == "Будем в 10:00" })
    }

    @Test
    fun participantsAreAddedEditedAndRemoved() {
        signIn()
        openBooking("Яхта «Аврора»")
        field("ФИО участника", "Ольга Морская")
        click("Добавить участника")
        waitFor { state().bookingParticipants.any { it.fullName == "Ольга Морская" } }
        // The second edit button belongs to the participant just added. The seeded participant
        // stays at index 0.
        clickNth("Изменить", 1)
        field("ФИО участника", "Ольга Приморская")
        click("Сохранить участника")
        waitFor { state().bookingParticipants.any { it.fullName == "Ольга Приморская" } }
        assertEquals(2, state().bookingParticipants.size)
        clickNth("Удалить", 1)
        waitFor { state().bookingParticipants.map { it.fullName } == listOf("Иван Морской") }
    }

    @Test
    fun companionUpdateReplacesAndDeleteRemoves() {
        signIn()
        click("Профиль")
        waitText("Иван Морской")
        field("ФИО спутника", "Мария Морская")
        click("Добавить спутника")
        waitText("Данные участника сохранены.")
        waitText("Мария Морская")
        clickNth("Изменить", 1)
        field("ФИО спутника", "Иван Морской-старший")
        click("Сохранить спутника")
        waitFor { state().companions.any { it.fullName == "Иван Морской-старший" } }
        // The rename replaces the entry in place: the list keeps its order and the seeded
        // relationship.
        assertEquals(listOf("Иван Морской-старший", "Мария Морская"), state().companions.map { it.fullName })
        assertEquals("spouse", state().companions.first().relationship)
        click("Удалить")
        waitFor { state().companions.size == 1 }
        assertEquals(1, api.records("companions").size)
    }

    @Test
    fun returningToForegroundReloadsFromTheServer() {
        signIn()
        // Marks notifications read on the server only, so state still shows two unread until a
        // reload. The lifecycle round trip below triggers that reload.
        kotlinx.coroutines.runBlocking { app.container.repository.markAllNotificationsRead() }
        assertEquals(2L, state().unreadNotifications)
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitFor { state().unreadNotifications == 0L && !state().refreshing }
    }

    @Test
    fun refreshFallsBackForListsButNeedsTheSummary() {
        signIn()
        val server = api.server
        // Answers 500 for paths with the prefix and passes every other request to the shared API.
        fun failing(prefix: String) = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path.orEmpty().startsWith(prefix)) MockResponse().setResponseCode(500) else api.dispatch(request)
        }
        // Cancels on the server only, so a reload must pick up the new status.
        kotlinx.coroutines.runBlocking { app.container.repository.cancelBooking("b1") }
        try {
            // With the bookings list failing, refresh fills the list from the summary's bookings,
            // which already show the cancellation.
            server.dispatcher = failing("/v1/client/bookings")
            viewModel().onAppForeground()
            waitFor { state().summary.bookings.any { it.status == "cancelled" } && !state().refreshing }
            assertEquals(state().summary.bookings, state().bookings)
            // With the summary failing, refresh reports the service error but keeps the lists and
            // the session.
            server.dispatcher = failing("/v1/client/summary")
            viewModel().onAppForeground()
            waitFor { state().error == "Сервис временно недоступен. Повторите позже." }
            assertEquals("cancelled", state().bookings.single { it.id == "b1" }.status)
            assertTrue(state().authenticated)
        } finally {
            // Restores the shared dispatcher even when an assertion fails, so later tests see a
            // working API.
            server.dispatcher = api
        }
    }
}
