package ru.dalnelin.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.dalnelin.client.MainActivity
import ru.dalnelin.client.ui.DalnelinViewModel
import ru.dalnelin.stubs.ApiStandIn

/**
 * The app's start here, where Robolectric stands in for the phone:
 * `mvn -q test -Dtest=DalnelinStart [-Ddalnelin.deepLink=dalnelin://open?path=/listings/yacht-aurora]`.
 * Starts the API stand-in with its data, launches DalnelinApplication (through the host stand-in)
 * and MainActivity, optionally with a deep link, then prints the text on the screen and writes a
 * PNG screenshot of it (the path is printed).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DalnelinStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val link = System.getProperty("dalnelin.deepLink").orEmpty()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link.isNotBlank()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitUntil(30_000) {
                var settled = false
                scenario.onActivity {
                    val state = ViewModelProvider(it)[DalnelinViewModel::class.java].state.value
                    settled = !state.publicLoading && !state.bootstrapping && !state.detailLoading
                }
                settled
            }
            // Images arrive from the stand-in on Coil's threads: give them a moment.
            repeat(20) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            compose.waitForIdle()
            println("---- screen text ----")
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root -> printTexts(root) }
            println("---------------------")
            val out = File(System.getProperty("dalnelin.screenshot", "target/dalnelin-start.png")).absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Robolectric draws no frames by itself, and an image's crossfade starts at its first
                // draw: draw once, move the clock past the fade, then draw what the screen shows.
                view.draw(canvas)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                view.draw(canvas)
                // A dialog has a window of its own: drawn centred over a dimmed screen, as shown.
                windows().filter { it !== view && it.width > 0 }.forEach { dialog ->
                    canvas.drawColor(0x99000000.toInt())
                    canvas.save()
                    canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
                    dialog.draw(canvas)
                    canvas.restore()
                }
                out.parentFile?.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: $out")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        texts.filter { it.isNotBlank() }.forEach(::println)
        node.children.forEach(::printTexts)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startApi() {
            ApiStandIn.shared()
        }
    }
}
