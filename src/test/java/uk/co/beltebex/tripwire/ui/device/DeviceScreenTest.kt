/*
 * Tests the Device screen and its view model end to end in AppHarness, with a StubNode in place of
 * the hardware. The tests cover scanning and connecting through the UI, the sync state across
 * pushes and pulls, which network each transfer uses, saving and reading back the config, a relay
 * test, and a firmware upload with progress. Most tests get the view model from connectNode, start
 * work with a single call, and then wait with until, or read the result through finished. The work
 * runs off the test thread, so values are never read straight after the call.
 */
package uk.co.beltebex.tripwire.ui.device

import android.net.ConnectivityManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.tripwire.AppHarness
import uk.co.beltebex.tripwire.data.link.NodeApi
import uk.co.beltebex.tripwire.data.link.NodeConfig
import uk.co.beltebex.tripwire.data.sync.SyncState
import uk.co.beltebex.tripwire.data.sync.TransferState
import uk.co.beltebex.tripwire.data.update.UpdateStatus
import uk.co.beltebex.tripwire.domain.Zone
import uk.co.beltebex.tripwire.domain.ZoneSet
import uk.co.beltebex.tripwire.ui.settings.SettingsViewModel

@RunWith(AndroidJUnit4::class)
class DeviceScreenTest : AppHarness() {
    @Test
    fun scansConnectsShowsStatusAndDisconnects() {
        openTab("Device")
        compose.onNodeWithText("Scan").performClick()
        // The scan result lists the node by its address, and tapping its name below starts the
        // connection.
        until("the node found") { shows(node.address) }
        compose.onNodeWithText(node.name).performClick()
        until("connected") { shows("Connected to Tripwire-01") && shows("Paired node: ${node.address}") }
        // The stub node has no LAN link until lanConnected is set.
        assertTrue(shows("LAN off"))
        node.setFix(53.48, -2.24)
        // After a position fix is set, the status shows the node's satellite count and PPS lock.
        until("the fix shown") { shows("9 satellites") && shows("PPS locked") }
        compose.onNodeWithText("Disconnect").performClick()
        until("disconnected") { shows("Not connected") }
    }

    @Test
    fun syncStateFollowsEditsPushesAndPulls() {
        val device = connectNode()
        saveZone("Gate")
        // refreshSync only starts the check, so the test waits on syncState instead of reading it
        // at once.
        device.refreshSync()
        until("local ahead") { device.syncState.value == SyncState.LocalAhead(1) }
        device.push()
        assertEquals(TransferState.Done("Synced 1 zones (revision 1)"), device.finished("the push"))
        until("in sync") { device.syncState.value == SyncState.InSync }

        // another phone puts a newer set on the node
        val shed = Zone(id = "z-00ed", name = "Shed", lat = 53.0, lon = -2.0, radiusM = 80)
        // Writes revision 5 straight through the node's AP API with the token it issued to this
        // session, as a second phone would.
        runBlocking { NodeApi(NodeApi.AP_BASE, node.token!!).putZones(ZoneSet(revision = 5, deviceId = node.deviceId, zones = listOf(shed))) }
        device.refreshSync()
        // The node holds revision 5 and the phone holds 1, so this is Conflict(5, 1).
        until("the conflict") { device.syncState.value == SyncState.Conflict(5, 1) }
        // Pulling takes the node's set as the local one, after which both match.
        device.pull()
        assertEquals(TransferState.Done("Adopted 1 zones from the node"), device.finished("the pull"))
        until("in sync again") { device.syncState.value == SyncState.InSync }
    }

    @Test
    fun pushAndHistoryGoOverTheSoftApOrTheLan() {
        val device = connectNode()
        saveZone("Gate")
        device.push() // no LAN: over the node's access point
        assertEquals(TransferState.Done("Synced 1 zones (revision 1)"), device.finished("the push"))
        // Records the AP socket count so the later LAN transfers can be shown to leave it
        // unchanged.
        val apSockets = shadowOf(node.apNetwork!!).boundSocketCount()
        assertTrue(apSockets > 0)
        // No network callbacks remain registered once the push over the access point has finished.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)!!).networkCallbacks.isEmpty())

        // The node now reports a LAN link, so the transfers after this go over the LAN.
        node.lanConnected = true
        // Moving into Gate records one crossing, so the first fetch reads one event.
        node.moveTo(53.48, -2.24) // into Gate
        device.fetchHistory()
        assertEquals(TransferState.Done("Fetched 1 events"), device.finished("the history"))
        repeat(10) { node.moveTo(53.0, -2.0); node.moveTo(53.48, -2.24) } // 20 more crossings, more than the node keeps
        device.fetchHistory()
        // The fetch returns only node.capacity events and notes that the older records had been
        // overwritten.
        assertEquals(
            TransferState.Done("Fetched ${node.capacity} events (older records had already been overwritten)"),
            device.finished("the history with a gap"),
        )
        assertEquals(apSockets, shadowOf(node.apNetwork!!).boundSocketCount()) // both over the LAN
    }

    @Test
    fun configSavedReadBackAndRelayPulsed() {
        val device = connectNode()
        until("the config read") { device.config.value != null }
        assertEquals(node.name, device.config.value!!.bleName)
        // updateConfigDraft only changes the draft, and saveConfig sends it and reads the config
        // back.
        device.updateConfigDraft(
            device.config.value!!.copy(bleWindowS = 120, wifiMode = NodeConfig.WIFI_AP_STA, staSsid = "farm", staPsk = "secret"),
        )
        device.saveConfig()
        until("saved") { device.command.value == "Settings saved to the node" }
        val back = device.config.value!!
        assertEquals(listOf(120, NodeConfig.WIFI_AP_STA, "farm"), listOf(back.bleWindowS, back.wifiMode, back.staSsid))
        // The password is not returned: staPskSet shows that one is stored, and staPsk stays null.
        assertTrue(back.staPskSet)
        assertNull(back.staPsk)

        device.testRelay(2)
        until("the pulse sent") { device.command.value?.startsWith("Sent pulse to relay 2") == true }
        // Relay 2 is at index 1, so only that slot is on while the pulse lasts.
        assertEquals(listOf(0, 1, 0, 0), device.status.value!!.relays)
        // Once the pulse ends, all four relays are off again.
        until("the pulse over") { device.status.value!!.relays == listOf(0, 0, 0, 0) }
    }

    @Test
    fun firmwarePushedWithProgress() {
        // The firmware is downloaded through SettingsViewModel first, because the device screen
        // offers only a cached image.
        val settings = viewModel<SettingsViewModel>()
        until("the firmware offered") { settings.firmwareStatus.value is UpdateStatus.Available }
        settings.downloadFirmware()
        until("the firmware cached") { settings.firmwareStatus.value is UpdateStatus.Ready }

        val device = connectNode()
        until("firmware ready") { device.firmwareReady.value == "tripwire-node-1.3.0.bin" }
        val seen = mutableListOf<TransferState>()
        // The Unconfined dispatcher hands every emitted state to the collector as it is emitted,
        // and seen is guarded because it is written from the emitting thread and read on the test
        // thread.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch { device.transfer.collect { synchronized(seen) { seen += it } } }
        device.pushFirmware()
        assertEquals(TransferState.Done("Firmware uploaded — the node is rebooting"), device.finished("the upload"))
        watcher.cancel()
        // The node received exactly the image bytes that the update server served.
        assertArrayEquals(server.imageBytes(), node.uploadedImage)
        val progress = synchronized(seen) { seen.filterIsInstance<TransferState.Working>().mapNotNull { it.progress } }
        // The last Working state reports progress 1f, meaning the whole image was sent before
        // Done.
        assertEquals(1f, progress.last())
    }
}
