/*
 * Robolectric end-to-end tests of the account flows: registration with consents and e-mail
 * verification, password recovery, login, session persistence and refresh, the consent gate, and
 * logout. Each test drives the real MainActivity through AppTest's helpers and answers the captcha
 * started for each protected submission. It then checks both the screen and the records and mail
 * kept by the shared test API. That API is reset before every test, so each test starts from the
 * same seeded accounts. passCaptcha must follow right after the action that starts the captcha
 * activity, or it finds no started activity.
 */
package ru.dalnelin.client

import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.dalnelin.client.data.ClientSummary
import ru.dalnelin.client.data.SessionStore
import ru.dalnelin.client.ui.performLogin

class AccountJobsTest : AppTest() {
    /**
     * Fills only e-mail and password, leaving the repeat-password field to each test so a mismatch
     * can be tried.
     */
    private fun openRegister() {
        launch()
        click("Войти")
        click("Создать аккаунт")
        type("E-mail", "nina@example.test")
        type("Пароль", "Priboy-2026")
    }

    @Test
    fun registerRecordsConsentsThenWaitsForEmail() {
        openRegister()
        type("Повторите пароль", "Priboy-2026")
        // Ticks every consent, required and marketing alike. The five keys asserted below must
        // match these five checkboxes.
        listOf("Договор-оферта", "Согласие на обработку", "Политика конфиденциальности", "Политика cookies", "Рекламные").forEach(::click)
        click("Зарегистрироваться")
        passCaptcha()
        waitText("Мы отправили письмо со ссылкой на nina@example.test")
        val user = api.records("users").single { it["email"]!!.jsonPrimitive.content == "nina@example.test" }
        assertEquals(setOf("offer", "personal-data", "privacy", "cookies", "marketing"), user["accepted_consents"]!!.jsonObject.keys)
        // The verification link is delivered to the API's mail list. Resending needs another
        // captcha and adds a second mail rather than replacing the first.
        assertTrue(api.mail.single().startsWith("https://lk.client-app.example/verify-email#"))
        click("Отправить ещё раз")
        passCaptcha()
        waitFor { api.mail.size == 2 }
    }

    @Test
    fun registerFormIsCheckedBeforeCaptcha() {
        // Both checks run locally before any captcha. A mismatched password is rejected first,
        // then missing required consents. No captcha activity is started and no user record is
        // created.
        openRegister()
        type("Повторите пароль", "Priboy-2027")
        click("Зарегистрироваться")
        waitText("Пароли не совпадают.")
        // Replaces rather than types, because type appends to whatever the field already holds.
        compose.onAllNodes(hasText("Повторите пароль") and hasSetTextAction())[0].performTextReplacement("Priboy-2026")
        click("Зарегистрироваться")
        waitText("Примите обязательные соглашения.")
        assertNull(shadowOf(activity()).nextStartedActivityForResult)
        assertTrue(api.records("users").none { it["email"]!!.jsonPrimitive.content == "nina@example.test" })
    }

    @Test
    fun verificationLinkConfirmsEmailThenLoginWorks() {
        // Registers through the repository, bypassing the UI. Launching with the mailed link as
        // intent data must then confirm the e-mail.
        runBlocking { app.container.repository.registerClient("lev@example.test", "Mayak-2026", false, CaptchaActivity.LOCAL_TOKEN) }
        launch(api.mail.single())
        waitText("E-mail подтверждён. Теперь можно войти.")
        click("Ко входу")
        type("E-mail", "lev@example.test")
        type("Пароль", "Mayak-2026")
        click("Войти")
        passCaptcha()
        waitFor { state().authenticated }
    }

    @Test
    fun passwordRecoveryByLinkThenLoginWithNewPassword() {
        launch()
        click("Войти")
        click("Забыли пароль?")
        type("E-mail", "anna@example.test")
        click("Восстановить пароль")
        passCaptcha()
        waitText("Если аккаунт anna@example.test существует")
        // Turns the mailed web link into the app's own scheme. The path after the host is
        // URI-encoded into the path query parameter.
        launch("dalnelin://open?path=" + android.net.Uri.encode(api.mail.single().substringAfter("lk.client-app.example")))
        type("Новый пароль", "Shtorm-2027")
        type("Повторите пароль", "Shtorm-2027")
        click("Сохранить пароль")
        passCaptcha()
        waitText("Пароль изменён. Войдите с новым паролем.")
        click("Ко входу")
        type("E-mail", "anna@example.test")
        type("Пароль", "Shtorm-2027")
        click("Войти")
        passCaptcha()
        waitFor { state().authenticated }
    }

    @Test
    fun loginOpensCabinetAndSessionSurvivesRestart() {
        signIn()
        waitText("Здравствуйте, Анна Морская")
        assertTrue(SessionStore(app).isAuthenticated)
        launch()
        waitFor { state().authenticated && state().summary.me.email == "anna@example.test" }
    }

    @Test
    fun expiredSessionRefreshesOnceThenSignsOutWhenRefreshFails() {
        signIn()
        val before = SessionStore(app).accessToken
        api.expireSessions()
        viewModel().onAppForeground()
        waitFor { SessionStore(app).accessToken != before && !state().refreshing }
        assertTrue(state().authenticated)
        api.expireSessions(refreshToo = true)
        viewModel().onAppForeground()
        waitFor { !state().authenticated }
        assertFalse(SessionStore(app).isAuthenticated)
        assertEquals(ClientSummary(), state().summary)
        waitText("Войти")
    }

    @Test
    fun loginRefusalsShowTheirTextAndKeepNoSession() {
        launch()
        // Calls performLogin directly in the view model's scope to hit three refusals in turn.
        // They are an empty captcha token, an account that is not a client, and a wrong password.
        // None may leave a session behind.
        viewModel().launch { performLogin("nobody", "secret", "") }
        waitFor { state().error == "Введите e-mail, пароль и пройдите SmartCaptcha." }
        viewModel().launch { performLogin("owner@example.test", "Yakor-2026", CaptchaActivity.LOCAL_TOKEN) }
        waitFor { state().error == "Это приложение предназначено для кабинета клиента." }
        viewModel().launch { performLogin("anna@example.test", "wrong-pass", CaptchaActivity.LOCAL_TOKEN) }
        waitFor { state().error == "Не удалось войти. Проверьте email и пароль." }
        assertFalse(SessionStore(app).isAuthenticated)
        assertFalse(state().authenticated)
    }

    @Test
    fun consentGateComesBeforeTheCabinet() {
        // This account has outdated consents, so the cabinet stays hidden and the summary empty
        // until each is accepted. One consent is already accepted at version 3.
        signIn("boris@example.test", "Bereg-2026")
        waitText("Подтвердите соглашения")
        assertTrue(state().needsConsents)
        assertEquals(ClientSummary(), state().summary)
        waitText("Принято · версия 3")
        // Each click hits the first remaining accept button, because accepted rows read "Принято"
        // and do not match "Принять". Waiting for the pending count to drop by one before the next
        // click keeps a click from landing on a row already being accepted.
        repeat(3) {
            val pending = state().consents.count { !it.accepted }
            click("Принять")
            waitFor { state().consents.count { !it.accepted } == pending - 1 }
        }
        waitFor { !state().needsConsents && state().summary.me.fullName == "Борис Берегов" }
        waitText("Здравствуйте, Борис Берегов")
    }

    @Test
    fun captchaActivityReturnsItsToken() {
        // Runs the captcha screen on its own. Its button must finish with RESULT_OK and the local
        // token as the extra.
        ActivityScenario.launchActivityForResult(CaptchaActivity::class.java).use { captcha ->
            click("Я не робот")
            assertEquals(Activity.RESULT_OK, captcha.result.resultCode)
            assertEquals(CaptchaActivity.LOCAL_TOKEN, captcha.result.resultData.getStringExtra(CaptchaActivity.EXTRA_TOKEN))
        }
    }

    @Test
    fun logoutDisablesPushEndsSessionAndReturnsToPublic() {
        signIn()
        // Registers a push device directly and saves its id, so logout has a device to disable.
        // The record must survive with enabled set to false.
        val device = runBlocking { app.container.api.registerPush("fcm", "device-token") }
        SessionStore(app).savePushDevice(device.id)
        click("Профиль")
        click("Выйти")
        waitFor { !state().authenticated }
        waitText("Популярные направления")
        assertFalse(SessionStore(app).isAuthenticated)
        assertEquals("false", api.records("push_devices").single()["enabled"]!!.jsonPrimitive.content)
    }
}
