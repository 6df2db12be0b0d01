package uk.co.beltebex.tripwire

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.co.beltebex.tripwire.stubs.StubDownloads
import uk.co.beltebex.tripwire.stubs.StubNode
import uk.co.beltebex.tripwire.stubs.StubUpdateServer

/**
 * The app as a device starts it (androidx.startup, then MainActivity under the real TripwireApp and
 * its Hilt graph), with the stand-ins of stubs/ running and the settings pointing at them.
 */
@Config(qualifiers = "w411dp-h1400dp")
abstract class AppHarness {
    @get:Rule val compose = createEmptyComposeRule()
    val app: TripwireApp = ApplicationProvider.getApplicationContext()
    val node = StubNode(app)
    val server = StubUpdateServer()
    private val downloads = StubDownloads(app)
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startApp() {
        node.start()
        server.start()
        downloads.start()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private val watchers = MainScope()

    /** Keeps [flows] collected, as a screen does, so their state stays current. */
    fun watch(vararg flows: Flow<*>) {
        for (flow in flows) watchers.launch { flow.collect {} }
    }

    @After
    fun stopApp() {
        watchers.cancel()
        scenario.close()
        downloads.stop()
        server.stop()
        node.stop()
    }

    /** The view model as Hilt makes it for the activity. */
    inline fun <reified T : ViewModel> viewModel(): T {
        lateinit var model: T
        scenario.onActivity { model = ViewModelProvider(it)[T::class.java] }
        return model
    }

    /** Runs the main looper (and its clock) until [done], or fails after [timeoutMs] of real time. */
    fun until(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    fun openTab(label: String) {
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performClick()
        compose.waitForIdle()
    }

    fun shows(text: String): Boolean =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
