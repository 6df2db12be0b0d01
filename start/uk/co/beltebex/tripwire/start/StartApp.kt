package uk.co.beltebex.tripwire.start

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uk.co.beltebex.tripwire.MainActivity
import uk.co.beltebex.tripwire.stubs.StubDownloads
import uk.co.beltebex.tripwire.stubs.StubNode
import uk.co.beltebex.tripwire.stubs.StubUpdateServer

/**
 * Starts Tripwire in its host here, Robolectric, as Android would: TripwireApp (created by
 * Robolectric from the merged manifest, with its Hilt graph, notification channel and update
 * schedule), androidx.startup's initializers, then MainActivity, with the stand-ins of stubs/ (the
 * node, the update server, the download service) running and the settings pointing at them.
 * Opens each tab in turn, prints the text it shows and saves a screenshot under target/start/.
 * Run it with the README's command.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class StartApp {
    /**
     * The rule creates no activity; ActivityScenario launches MainActivity below.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val node = StubNode(app).apply { start() }
        val server = StubUpdateServer().apply { start() }
        val downloads = StubDownloads(app).apply { start() }
        // This runs androidx.startup's provider, and so its initializers, before the activity
        // starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val out = File("target/start").apply { mkdirs() }
            for (tab in listOf("Map", "Device", "Log", "Settings")) {
                // Matching on the Tab role keeps the click off other text with the same word.
                compose.onNode(hasText(tab) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
                    .performClick()
                val shown = settled()
                println("== $tab ==")
                shown.forEach { println("  $it") }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // If drawing fails, that tab simply gets no screenshot and the run carries on.
                    val shot = runCatching {
                        // createBitmap throws for a width or height of 0, for example a view not
                        // yet laid out.
                        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                    }
                    shot.onSuccess { bmp ->
                        val file = File(out, "${tab.lowercase()}.png")
                        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("  (screenshot: $file)")
                    }
                }
            }
        }
        // The stubs are stopped only after the scenario has closed.
        downloads.stop()
        server.stop()
        node.stop()
    }

    /** What the screen shows once its work (e.g. the update check) has settled, within a few seconds. */
    private fun settled(): List<String> {
        // A five-second cap, so text that never settles still returns.
        val end = System.currentTimeMillis() + 5_000
        var shown: List<String>
        do {
            // Idling the main looper runs posted work and broadcasts; the sleep lets background
            // threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            // The unmerged tree lists each text node on its own.
            shown = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        } while (shown.any { it.endsWith("…") } && System.currentTimeMillis() < end)
        return shown
    }

    /**
     * Depth first: a node's text comes before its children's.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
