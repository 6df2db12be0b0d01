/*
 * Drives SyncRepository against a StubNode, an in-memory Room database and real AppPrefs. The
 * first test walks refreshSyncState through each outcome from comparing the phone's zones with the
 * node's: Unknown, LocalAhead, Conflict and InSync. The second checks which network a push uses. A
 * push reports its outcome twice, as the returned Result and as the last value of the transfer
 * flow. BleClient must be connected before any NodeApi token exists, and every zone write goes
 * through the shared ZoneRepository.
 */
package uk.co.beltebex.tripwire.data.sync

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.tripwire.TripwireApp
import uk.co.beltebex.tripwire.data.link.BleClient
import uk.co.beltebex.tripwire.data.link.NodeApi
import uk.co.beltebex.tripwire.data.link.NodeStatus
import uk.co.beltebex.tripwire.data.link.SoftApSession
import uk.co.beltebex.tripwire.data.local.AppPrefs
import uk.co.beltebex.tripwire.data.local.TripwireDb
import uk.co.beltebex.tripwire.domain.Zone
import uk.co.beltebex.tripwire.domain.ZoneSet
import uk.co.beltebex.tripwire.stubs.StubNode

@RunWith(AndroidJUnit4::class)
class SyncRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<TripwireApp>()
    private val node = StubNode(app).apply { start() }
    /**
     * allowMainThreadQueries lets the DAO calls run on the test thread inside runBlocking.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, TripwireDb::class.java).allowMainThreadQueries().build()
    private val zones = ZoneRepository(db.zoneDao(), db.eventDao(), AppPrefs(app))
    private val ble = BleClient(app)
    private val sync = SyncRepository(ble, SoftApSession(app), zones)
    private val gate = Zone(id = "z-0001", name = "Gate", lat = 53.0, lon = -2.0, radiusM = 100)

    @After
    fun stop() = node.stop()

    @Test
    fun syncStateBranches() = runBlocking {
        // Nothing has been connected yet, so the state is Unknown rather than a failure.
        assertEquals(SyncState.Unknown, sync.refreshSyncState(node.deviceId)) // no link to ask
        ble.connect(node.address)
        val api = NodeApi(NodeApi.AP_BASE, ble.requestApCredentials().token)
        zones.saveZone(gate)
        // One local save and nothing yet pushed to the node gives LocalAhead(1).
        assertEquals(SyncState.LocalAhead(1), sync.refreshSyncState(node.deviceId))

        api.putZones(ZoneSet(revision = 3, deviceId = node.deviceId))
        // Conflict carries the node's revision first, then the local one: 3 on the node against 1
        // here.
        assertEquals(SyncState.Conflict(3, 1), sync.refreshSyncState(node.deviceId))
        api.putZones(ZoneSet(revision = 1, deviceId = node.deviceId, zones = listOf(gate.copy(name = "Other"))))
        // Equal revisions still conflict when the zones differ, so the comparison looks at the
        // contents as well as the revision number.
        assertEquals(SyncState.Conflict(1, 1), sync.refreshSyncState(node.deviceId)) // same revision, other zones
        // buildZoneSet produces exactly the local set, so after this put the node matches the
        // phone.
        api.putZones(zones.buildZoneSet(node.deviceId))
        assertEquals(SyncState.InSync, sync.refreshSyncState(node.deviceId))
    }

    @Test
    fun unreachableLanFallsBackToTheSoftAp() = runBlocking {
        ble.connect(node.address)
        ble._status.value = NodeStatus(sta = NodeStatus.STA_CONNECTED, ip = "127.0.0.1:1") // a LAN address that doesn't answer
        zones.saveZone(gate)
        assertEquals("Synced 1 zones (revision 1)", sync.pushZones(node.deviceId).getOrThrow())
        // A socket bound on the node's access-point network shows that the retry went over the
        // soft AP.
        assertTrue(shadowOf(node.apNetwork!!).boundSocketCount() > 0)
        assertEquals(TransferState.Done("Synced 1 zones (revision 1)"), sync.transfer.value)
    }
}
