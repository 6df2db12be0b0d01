package uk.co.beltebex.tripwire

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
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
import org.robolectric.util.ReflectionHelpers
import uk.co.beltebex.tripwire.data.link.DiscoveredNode
import uk.co.beltebex.tripwire.data.link.LinkState
import uk.co.beltebex.tripwire.data.sync.TransferState
import uk.co.beltebex.tripwire.domain.ZoneAction
import uk.co.beltebex.tripwire.stubs.StubDownloads
import uk.co.beltebex.tripwire.ui.device.DeviceViewModel
import uk.co.beltebex.tripwire.ui.map.MapViewModel
import uk.co.beltebex.tripwire.stubs.StubNode
import uk.co.beltebex.tripwire.stubs.StubUpdateServer

/**
 * The app as a device starts it (androidx.startup, then MainActivity under the real TripwireApp and
 * its Hilt graph), with the stand-ins of stubs/ running and the settings pointing at them.
 */
@Config(qualifiers = "w411dp-h1400dp")
abstract class AppHarness {
    /**
     * The empty rule does not launch an activity; ActivityScenario in startApp does.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val app: TripwireApp = ApplicationProvider.getApplicationContext()
    val node = StubNode(app)
    val server = StubUpdateServer()
    private val downloads = StubDownloads(app)
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startApp() {
        // The stubs start before the app, so the app finds its endpoints already running at
        // launch.
        node.start()
        server.start()
        downloads.start()
        // Permissions are granted before launch, so the app never shows a permission prompt.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // FileProvider keeps its roots in a static cache, which would still point at an earlier test's files
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Runs the androidx.startup initialisers before the activity starts, as a device would.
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
        // Teardown runs in reverse of startup: collectors, then the activity, then the stubs.
        watchers.cancel()
        scenario.close()
        downloads.stop()
        server.stop()
        node.stop()
    }

    /** The view model as Hilt makes it for the activity. */
    inline fun <reified T : ViewModel> viewModel(): T {
        lateinit var model: T
        // Fetching through the activity's ViewModelProvider returns the instance its screens
        // share.
        scenario.onActivity { model = ViewModelProvider(it)[T::class.java] }
        return model
    }

    /** Runs the main looper (and its clock) until [done], or fails after [timeoutMs] of real time. */
    fun until(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        // The deadline is wall-clock time. Each pass moves the looper's clock 20 ms, and the short
        // sleep lets the stubs' threads run.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Connects to the stand-in node as the Device screen does. */
    fun connectNode(): DeviceViewModel {
        val device = viewModel<DeviceViewModel>()
        device.connect(DiscoveredNode(node.name, node.address))
        until("connected") { device.link.value is LinkState.Connected }
        return device
    }

    /** Saves a new zone as the map's editor does. */
    fun saveZone(name: String, lat: Double = 53.48, lon: Double = -2.24, actions: List<ZoneAction> = emptyList()) {
        val map = viewModel<MapViewModel>()
        map.beginNewZone(lat, lon)
        // beginNewZone sets editing at once, so the draft is there to copy.
        map.updateDraft(map.editing.value!!.copy(name = name, actions = actions))
        map.save()
        // The editor closes only on a save with no problems, so an invalid zone ends in a timeout
        // here.
        until("$name saved") { map.editing.value == null }
    }

    /** Waits for the transfer to end, and clears it. */
    fun DeviceViewModel.finished(what: String): TransferState {
        until(what) { transfer.value is TransferState.Done || transfer.value is TransferState.Failed }
        // Clears the transfer so the next wait cannot match this one's end state.
        return transfer.value.also { clearTransfer() }
    }

    fun openTab(label: String) {
        // Matching the Tab role keeps other text with the same label from matching.
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performClick()
        compose.waitForIdle()
    }

    /**
     * Substring match; true if any node on screen contains the text.
     */
    fun shows(text: String): Boolean =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
