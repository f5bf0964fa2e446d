/*
 * Drives the signed-in documents, listing-inquiry and support-chat screens through Robolectric and
 * checks both the shown state and what ApiStandIn recorded. An upload starts from the
 * document-picker request that the app itself starts. pickFile answers that request with a content
 * Uri, which PickedFiles serves from a file of chosen size in the app's cache directory. The
 * inquiry and support tests also call action objects and view-model methods directly, to reach
 * cases the screens cannot produce, such as a socket update from an older generation or for
 * another ticket.
 */
package ru.dalnelin.client

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dalnelin.client.data.Listing
import ru.dalnelin.client.data.SupportTicket
import ru.dalnelin.client.ui.ConnectSupportSocketTicket
import ru.dalnelin.client.ui.CreateListingInquiryAction
import ru.dalnelin.client.ui.sendSupportMessageBody

class DocumentsMessagesTest : AppTest() {
    /** What Android's document picker hands over: a content Uri with its name, size and type. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns one row with the backing file's name and its length in bytes; the upload test
         * expects these back as original_filename and size_bytes.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Every Uri reports application/pdf, so the uploaded record is expected with that
         * content_type whatever the file is called.
         */
        override fun getType(uri: Uri) = "application/pdf"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    }

    private fun pickFile(name: String, size: Long) {
        // Registers the provider under the authority named by the Uri returned below; without it
        // the picked Uri would point at no provider.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked.files")
        // Creates the file, or resizes it, to exactly size bytes without writing any content; it
        // has to exist before the result is delivered.
        RandomAccessFile(File(app.cacheDir, name), "rw").use { it.setLength(size) }
        val shadow = shadowOf(activity())
        // Takes the request that the app started for a result; the assertion fails if anything
        // other than the system document picker was opened.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Returns RESULT_OK with the Uri to the activity, as if the user had chosen the file in
        // the picker.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked.files/$name")))
    }

    @Test
    fun documentsAreFilteredOpenedAndUploaded() {
        signIn()
        click("Документы")
        waitText("Паспорт Анны")
        waitText("Принят")
        click("Права на маломерное судно")
        waitText("Документов нет.")
        click("Все")
        click("Паспорт Анны")
        // Tapping a document hands another activity its absolute URL, built from the API base and
        // the record's relative media path.
        assertEquals(api.baseUrl + "/v1/media/documents/d1.png", shadowOf(activity()).nextStartedActivity.dataString)
        click("Загрузить документ")
        type("Название", "Паспорт Ивана")
        click("Спутнику")
        click("Иван Морской")
        // After these two clicks the last uploaded record is expected to carry page_number 2 and
        // bundle_complete true.
        click("Ещё страница")
        click("Последняя")
        click("Выбрать файл")
        pickFile("ivan.pdf", 2048)
        // Waiting for the new record's status on screen makes sure the upload has finished before
        // ApiStandIn's records are read.
        waitText("На проверке")
        val sent = api.records("documents").last()
        // ApiStandIn stores page_number as a number and bundle_complete as a boolean; content
        // turns them into the strings "2" and "true" compared below.
        fun field(name: String) = sent[name]!!.jsonPrimitive.content
        assertEquals(listOf("Паспорт Ивана", "passport", "companion", "tc1", "2", "true", "2048", "ivan.pdf", "application/pdf"),
            listOf("title", "kind", "subject_type", "companion_id", "page_number", "bundle_complete", "size_bytes", "original_filename", "content_type").map(::field))
        // ApiStandIn stores bundle_id as sent, or as an empty string, so a non-blank value shows
        // that the app generated one.
        assertTrue(field("bundle_id").isNotBlank())
    }

    @Test
    fun emptyOrOversizedFileIsRefusedUnsent() {
        signIn()
        click("Документы")
        // Both sizes lie just outside the accepted range. 0 bytes is empty, and 25 × 1024 × 1024 +
        // 1 = 26,214,401 bytes is one over the 26,214,400-byte limit. Both give the same message.
        listOf("empty.pdf" to 0L, "huge.pdf" to 25L * 1024 * 1024 + 1).forEach { (name, size) ->
            click("Загрузить документ")
            click("Выбрать файл")
            pickFile(name, size)
            waitFor { state().error == "Документ должен быть не больше 25 МБ." }
            // The error must be cleared before the next round, or waitFor would pass at once on
            // the first file's message.
            viewModel().clearMessages()
            click("Отмена")
        }
        // The count stays at 1, so neither attempt added a record.
        assertEquals(1, api.records("documents").size)
    }

    @Test
    fun inquiryIsAskedFromListingThenContinued() {
        signIn()
        // The existing conversations are listed in this order before anything is asked.
        assertEquals(listOf("i2", "i1"), state().inquiries.map { it.id })
        click("Каталог")
        click("Яхта «Аврора»")
        click("Спросить владельца")
        type("Ваш вопрос", "Можно с собакой?")
        click("Отправить вопрос")
        // Creating an inquiry needs a captcha token, so the captcha screen has to be passed before
        // the request goes out.
        passCaptcha()
        waitFor { state().notice == "Вопрос отправлен владельцу." }
        waitText("Яхта «Аврора»")
        // The new conversation comes first in the list and carries the slug of the listing it was
        // asked from.
        assertEquals("yacht-aurora", state().inquiries.first().listingSlug)
        type("Сообщение", "И с кошкой?")
        click("Отправить")
        waitFor { state().selectedInquiry?.messages?.map { it.body } == listOf("Можно с собакой?", "И с кошкой?") }
        // Closing the conversation returns to the list, so another one can be opened by its
        // listing title.
        viewModel().closeInquiry()
        click("Катер «Стрела»")
        waitText("Да, небольшую можно.")
    }

    @Test
    fun inquiryLengthRuleAndListingIdFallback() {
        signIn()
        // After trimming, "a   " is one character, outside ApiStandIn's 2..2000 range; the count
        // staying at 2 shows that no inquiry was stored.
        runBlocking { CreateListingInquiryAction("a   ", viewModel(), Listing(id = "l2"), CaptchaActivity.LOCAL_TOKEN)() }
        assertEquals("Напишите вопрос владельцу.", state().error)
        assertEquals(2, api.records("inquiries").size)
        // A listing with only a slug still reaches a conversation, because ApiStandIn looks
        // listings up by slug, id or listing_id.
        runBlocking { CreateListingInquiryAction("Свободно в мае?", viewModel(), Listing(slug = "boat-kasatka"), CaptchaActivity.LOCAL_TOKEN)() }
        assertEquals("boat-kasatka", state().selectedInquiry?.listingSlug)
        runBlocking { CreateListingInquiryAction("А в июне?", viewModel(), Listing(listingId = "lst-9", id = "l4"), CaptchaActivity.LOCAL_TOKEN)() }
        assertEquals("Запрошенные данные не найдены.", state().error)
    }

    @Test
    fun supportChatCreatesTicketThenLiveUpdatesAndReopensEarlier() {
        signIn()
        click("Ещё")
        click("Чат с поддержкой")
        waitText("consultation")
        type("Сообщение", "Нужен счёт")
        click("Отправить")
        // The new ticket's response carries a websocket token; the message count is checked only
        // after the socket is up.
        waitForSupportSocket()
        waitFor { state().supportDraft.isEmpty() && state().supportTicket?.messages?.size == 1 }
        type("Сообщение", "Для юрлица")
        click("Отправить")
        waitFor { state().supportTicket?.messages?.size == 2 && state().supportDraft.isEmpty() }
        // Starting a new chat and then picking the older ticket must reconnect to s1 and show its
        // earlier message.
        click("Новое")
        click("consultation")
        waitText("Оплата согласуется с владельцем напрямую.")
        waitFor { state().supportConnected && state().supportTicket?.id == "s1" }
    }

    @Test
    fun staleSocketUpdatesAndShortMessagesChangeNothing() {
        signIn()
        val model = viewModel()
        // ApiStandIn refuses only blank messages, so the count staying at 1 shows the app itself
        // did not send the three-character " a ".
        runBlocking { model.sendSupportMessageBody(" a ") }
        assertNull(state().supportTicket)
        assertEquals(1, api.records("support_tickets").size)
        model.openSupportTicket("s1")
        waitFor { state().supportConnected }
        val current = model.supportSocketGeneration
        // An update tagged with the previous socket generation is ignored, even though its ticket
        // id matches.
        runBlocking { ConnectSupportSocketTicket(current - 1, model, SupportTicket(id = "s1", subject = "stale"), "s1")() }
        // An update from the current generation whose ticket id differs from the open s1 is
        // ignored as well.
        runBlocking { ConnectSupportSocketTicket(current, model, SupportTicket(id = "s7", subject = "other"), "s1")() }
        assertEquals("consultation", state().supportTicket?.subject)
        model.updateSupportDraft("Ещё вопрос")
        // A matching generation and id replace the ticket, while the draft typed before the update
        // is kept.
        runBlocking { ConnectSupportSocketTicket(current, model, SupportTicket(id = "s1", subject = "fresh"), "s1")() }
        assertEquals("fresh", state().supportTicket?.subject)
        assertEquals("Ещё вопрос", state().supportDraft)
    }
}
