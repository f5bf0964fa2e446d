package ru.dalnelin.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.dalnelin.client.data.PublicExperienceStore
import ru.dalnelin.client.ui.DalnelinUiState
import ru.dalnelin.client.ui.DalnelinViewModel
import ru.dalnelin.stubs.ApiStandIn

/** The app launched under Robolectric against the shared API stand-in, reset before each test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val api: ApiStandIn get() = ApiStandIn.shared()
    val app: DalnelinApplication get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null
        private set

    @Before
    fun resetApi() = api.reset()

    @After
    fun closeApp() {
        scenario?.close()
    }

    /**
     * Launches MainActivity, with the privacy choice already made unless asked otherwise. An
     * activity launched before is finished first, its view model with it, as after a restart.
     */
    fun launch(link: String = "", privacyChosen: Boolean = true): ActivityScenario<MainActivity> {
        scenario?.close()
        if (privacyChosen) PublicExperienceStore(app).savePrivacyChoice(false)
        val intent = Intent(app, MainActivity::class.java)
        if (link.isNotBlank()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
    }

    fun activity(): MainActivity {
        lateinit var found: MainActivity
        scenario!!.onActivity { found = it }
        return found
    }

    fun viewModel(): DalnelinViewModel = ViewModelProvider(activity())[DalnelinViewModel::class.java]

    fun state(): DalnelinUiState = viewModel().state.value

    /**
     * Waits for the condition, running the main looper's tasks (results of network calls) at each
     * try; on a timeout the screen's semantics are printed with the failure.
     */
    fun waitFor(condition: () -> Boolean) {
        try {
            compose.waitUntil(20_000) {
                shadowOf(Looper.getMainLooper()).idle()
                condition()
            }
        } catch (timeout: ComposeTimeoutException) {
            compose.onAllNodes(isRoot()).apply { (0 until fetchSemanticsNodes().size).forEach { get(it).printToLog("SCREEN") } }
            throw timeout
        }
    }

    fun waitText(text: String) = waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The clickable node with the text, scrolled into view when a list holds it below the screen. */
    fun node(text: String): SemanticsNodeInteraction {
        waitFor { scrolledTo(text) }
        return compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0]
    }

    fun scrollTo(text: String) = waitFor { scrolledTo(text) }

    private fun scrolledTo(text: String): Boolean {
        if (compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()) return true
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        return (0 until lists.fetchSemanticsNodes().size).any { i ->
            runCatching { lists[i].performScrollToNode(hasText(text, substring = true)) }.isSuccess
        }
    }

    fun clickLabel(description: String) {
        waitFor { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription(description))[0].performClick()
        compose.waitForIdle()
    }

    fun click(text: String) {
        node(text).performClick()
        compose.waitForIdle()
    }

    fun type(label: String, text: String) {
        waitText(label)
        compose.onAllNodes(hasText(label) and hasSetTextAction())[0].performTextInput(text)
    }

    /** Waits for the support socket to open, then for the snapshot that it sends on opening. */
    fun waitForSupportSocket() {
        waitText("Поддержка на связи")
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the CaptchaActivity that the app started, as the stub's button would. */
    fun passCaptcha() {
        compose.waitForIdle()
        val shadow = shadowOf(activity())
        val started = shadow.nextStartedActivityForResult
        assertEquals(CaptchaActivity::class.java.name, started.intent.component?.className)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(CaptchaActivity.EXTRA_TOKEN, CaptchaActivity.LOCAL_TOKEN))
        compose.waitForIdle()
    }

    fun signIn(email: String = "anna@example.test", password: String = "Volna-2026") {
        launch()
        click("Войти")
        type("E-mail", email)
        type("Пароль", password)
        click("Войти")
        passCaptcha()
        waitFor { state().authenticated && !state().bootstrapping }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startApi() {
            ApiStandIn.shared()
        }
    }
}
