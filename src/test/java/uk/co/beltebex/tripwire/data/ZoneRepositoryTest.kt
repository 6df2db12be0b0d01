/*
 * Tests ZoneRepository against an in-memory Room database built for each test instance, with
 * main-thread queries allowed so runBlocking can call it directly. One test ties the zone-set hash
 * to the first 16 hex digits of SHA-256 over the set's JSON. The other checks that replacing the
 * zones from the node keeps the node's order and revision, and that each later save adds a
 * revision.
 */
package uk.co.beltebex.tripwire.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.tripwire.TripwireApp
import uk.co.beltebex.tripwire.data.local.AppPrefs
import uk.co.beltebex.tripwire.data.local.TripwireDb
import uk.co.beltebex.tripwire.data.sync.ZoneRepository
import uk.co.beltebex.tripwire.domain.Zone
import uk.co.beltebex.tripwire.domain.ZoneAction
import uk.co.beltebex.tripwire.domain.ZoneSet

@RunWith(AndroidJUnit4::class)
class ZoneRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<TripwireApp>()
    private val db = Room.inMemoryDatabaseBuilder(app, TripwireDb::class.java).allowMainThreadQueries().build()
    private val repo = ZoneRepository(db.zoneDao(), db.eventDao(), AppPrefs(app))

    private fun zone(id: String, name: String) = Zone(id = id, name = name, lat = 53.0, lon = -2.0, radiusM = 100)

    @Test
    fun hashIsTheFirst16HexOfTheSetsJson() {
        val set = ZoneSet(revision = 2, deviceId = "node-0001")
        // The hash is taken over these exact bytes, so key order and the absence of spaces matter.
        val json = """{"schema":1,"revision":2,"device_id":"node-0001","zones":[]}"""
        // Each byte becomes two lowercase hex digits, 64 in all; the first 16 digits cover the
        // first 8 bytes.
        val sha = MessageDigest.getInstance("SHA-256").digest(json.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha.take(16), repo.hash(set))
        // Adding one zone must change the hash.
        assertNotEquals(repo.hash(set), repo.hash(set.copy(zones = listOf(zone("z-0001", "A")))))
    }

    @Test
    fun replaceFromNodeKeepsTheNodesOrderAndRevision() = runBlocking {
        // This local zone is missing from the remote set, so the equality check below also proves
        // that replacement drops it.
        repo.saveZone(zone("z-0009", "Old"))
        val action = ZoneAction(ZoneAction.ON_EXIT, ZoneAction.TYPE_RELAY, channel = 3, mode = ZoneAction.MODE_TOGGLE)
        // The ids are out of order, so sorting by id would fail the check; only A carries an
        // action, which must also survive.
        val remote = listOf(zone("z-00cc", "C"), zone("z-00aa", "A").copy(actions = listOf(action)), zone("z-00bb", "B"))
        repo.replaceFromNode(ZoneSet(revision = 7, deviceId = "node-0001", zones = remote))

        assertEquals(remote, repo.zones.first())
        assertEquals(7, repo.currentRevision())
        // an edit keeps its place; a new zone goes last; each save is a new revision
        repo.saveZone(remote[0].copy(name = "C2"))
        repo.saveZone(zone("z-00dd", "D"))
        assertEquals(listOf("C2", "A", "B", "D"), repo.buildZoneSet("node-0001").zones.map { it.name })
        // The node's revision 7 plus two saves gives 9.
        assertEquals(9, repo.currentRevision())
    }
}
