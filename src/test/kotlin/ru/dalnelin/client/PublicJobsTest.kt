/*
 * Exercises the signed-out side of the app against ApiStandIn: the home page, catalog search and
 * paging, listing details, favourites, the privacy choice, guest support chat and image loading.
 * Most tests start with launch() and drive the Compose screen by its text. A few call
 * FavoritesStore, PublicExperienceStore or the view model directly, to check key, session and
 * debounce rules without going through the UI.
 */
package ru.dalnelin.client

import coil.Coil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.dalnelin.client.data.CatalogFilter
import ru.dalnelin.client.data.FavoritesStore
import ru.dalnelin.client.data.Listing
import ru.dalnelin.client.data.PublicExperienceStore

class PublicJobsTest : AppTest() {
    @Test
    fun homeFooterLinkOpensPageContent() {
        launch()
        waitText("Парусные и моторные яхты · 2")
        scrollTo("О сервисе")
        // A page titled "Владельцам" must not be on screen; ApiStandIn's pages endpoint drops
        // pages without show_in_footer when footer=1 is asked for.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Владельцам")).fetchSemanticsNodes().isEmpty())
        click("О сервисе")
        waitText("Dalnelin помогает найти яхту")
    }

    @Test
    fun catalogFiltersByQueryAndVessel() {
        launch()
        click("Каталог")
        waitText("Найдено: 5")
        type("Поиск", "катер")
        // ApiStandIn matches the lower-cased query as a substring of title, summary or
        // description, which leaves these two listings in this order.
        waitText("Найдено: 2")
        assertEquals(listOf("boat-strela", "boat-kasatka"), state().listings.map { it.slug })
        click("Яхты")
        // Adding the yacht vessel to the query leaves no match, and the filter state keeps both
        // parts.
        waitText("Найдено: 0")
        assertEquals(CatalogFilter(vessel = "yacht", query = "катер"), state().catalogFilter)
    }

    @Test
    fun loadMoreAppendsNextPageWhileServerHasMore() {
        launch()
        click("Каталог")
        waitText("Найдено: 5")
        // Refetches with two listings per page. ApiStandIn sends X-Has-More as offset + page size
        // < total, so with five matches the pages end at 2 (true), then 4 (2 + 2 < 5, true), then
        // 5 (4 + 1 < 5, false).
        viewModel().launch { fetchCatalog(CatalogFilter(limit = 2), showFullLoader = true) }
        waitFor { state().listings.size == 2 && state().catalogHasMore }
        click("Показать ещё")
        waitFor { state().listings.size == 4 }
        click("Показать ещё")
        waitFor { state().listings.size == 5 && !state().catalogHasMore }
        // Five distinct slugs show that each page was appended after the previous one without
        // repeats.
        assertEquals(5, state().listings.map { it.slug }.distinct().size)
    }

    @Test
    fun listingDetailShowsGallerySpecsAndContacts() {
        launch()
        click("Каталог")
        click("Яхта «Аврора»")
        waitText("Вместимость")
        waitText("Телефон: +7 423 200-00-01")
        waitText("Двухмачтовая яхта")
        // The second gallery image, not only the cover, must have been loaded and recorded in the
        // access store.
        waitFor { app.container.imageAccessStore.frequent(20).any { "yacht-aurora-2.png" in it } }
    }

    @Test
    fun favoriteFromDetailIsListedAndKept() {
        launch()
        click("Каталог")
        click("Катер «Стрела»")
        waitText("Вместимость")
        clickLabel("В избранное")
        // The favourite is kept under lst-2, and a fresh FavoritesStore instance reads the same
        // set back below.
        waitFor { state().favorites == setOf("lst-2") }
        click("Избранное")
        waitText("Катер «Стрела»")
        assertEquals(setOf("lst-2"), FavoritesStore(app).ids())
    }

    @Test
    fun privacyChoiceIsRequiredFirstThenReopens() {
        launch(privacyChosen = false)
        waitText("Настройки приватности")
        // While no choice has been made, the privacy dialog offers no close button, so it cannot
        // be dismissed without choosing.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Закрыть")).fetchSemanticsNodes().isEmpty())
        click("Аналитические")
        click("Сохранить выбор")
        waitFor { PublicExperienceStore(app).privacyChoiceMade }
        assertTrue(PublicExperienceStore(app).analyticsEnabled)
        clickLabel("Приватность")
        click("Политика конфиденциальности")
        // The policy opens outside the app at the legal PDF address.
        assertEquals(
            "https://legal.example/api/legal/documents/privacy/pdf",
            shadowOf(activity()).nextStartedActivity.dataString,
        )
        // Declining later turns analytics off both in the screen state and in
        // PublicExperienceStore.
        click("Отклонить")
        waitFor { !state().analyticsEnabled }
        assertFalse(PublicExperienceStore(app).analyticsEnabled)
    }

    @Test
    fun guestSupportChatIsCreatedKeptAndRestored() {
        launch()
        clickLabel("Поддержка")
        type("Имя", "Гость")
        type("E-mail", "guest@example.test")
        type("Телефон", "+7 900 1")
        click("Согласен на обработку")
        click("Согласен на связь")
        type("Сообщение", "Есть ли места на субботу?")
        click("Отправить")
        passCaptcha()
        waitText("Поддержка на связи")
        waitText("Есть ли места на субботу?")
        // Polled for, since the session may be stored after the ticket already shows on screen.
        waitFor { PublicExperienceStore(app).supportSession() != null }
        val session = PublicExperienceStore(app).supportSession()!!
        assertEquals(state().supportTicket?.id, session.ticketId)
        // A second launch must restore the chat from the stored session. ApiStandIn answers a
        // guest ticket only when X-Dalnelin-Support-Token equals that ticket's access token, so
        // the second message arriving shows the stored token was sent.
        launch()
        clickLabel("Поддержка")
        waitText("Есть ли места на субботу?")
        waitForSupportSocket()
        type("Сообщение", "И на воскресенье?")
        click("Отправить")
        waitFor { state().supportTicket?.messages?.size == 2 }
    }

    @Test
    fun imagesLoadThroughTheAppImageLoaderAndAreRecorded() {
        launch()
        waitText("Яхта «Аврора»")
        val loader = Coil.imageLoader(app)
        assertTrue(loader.diskCache!!.directory.toString().endsWith("dalnelin_public_images"))
        // Memory-cache keys contain the listing media path once a listing image has been shown.
        waitFor { loader.memoryCache!!.keys.any { "/v1/media/listings/" in it.key } }
        assertTrue(app.container.imageAccessStore.frequent(10).any { "/v1/media/listings/" in it })
    }

    @Test
    fun favoritesKeyFallsBackFromListingIdToIdToSlug() {
        val store = FavoritesStore(app)
        // Each toggle keys on listingId, else id, else slug, giving "a", then "b", then "c". A
        // listing with none of the three changes nothing, and toggling "a" again removes it.
        assertEquals(setOf("a"), store.toggle(Listing(listingId = "a", id = "b", slug = "c")))
        assertEquals(setOf("a", "b"), store.toggle(Listing(id = "b", slug = "c")))
        assertEquals(setOf("a", "b", "c"), store.toggle(Listing(slug = "c")))
        assertEquals(setOf("a", "b", "c"), store.toggle(Listing()))
        assertEquals(setOf("b", "c"), store.toggle(Listing(listingId = "a")))
    }

    @Test
    fun filterChangeWaitsUnlessImmediate() {
        launch()
        click("Каталог")
        waitText("Найдено: 5")
        viewModel().updateCatalogFilter(state().catalogFilter.copy(query = "стрела"))
        // Advances both the looper clock and real time by 300 ms, so a delay kept on either clock
        // has run; five listings still shown means the search has not run yet.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(5, state().listings.size)
        // Another 100 ms passes the delay, and the single "стрела" match arrives.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        waitFor { state().listings.size == 1 }
        // With immediate set, clearing the query refetches without that wait.
        viewModel().updateCatalogFilter(state().catalogFilter.copy(query = ""), immediate = true)
        waitFor { state().listings.size == 5 }
    }

    @Test
    fun halfStoredGuestSessionIsNoSession() {
        val store = PublicExperienceStore(app)
        // A ticket id saved without a token does not count as a session.
        store.saveSupportSession("s9", "")
        assertNull(store.supportSession())
        store.saveSupportSession("s9", "token")
        // A write with a blank ticket id leaves the complete earlier session in place.
        store.saveSupportSession("", "other")
        assertEquals("token", store.supportSession()?.accessToken)
        store.clearSupportSession()
        assertNull(store.supportSession())
    }
}
