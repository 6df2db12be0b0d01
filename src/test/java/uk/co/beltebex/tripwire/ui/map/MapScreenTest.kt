/*
 * Tests MapViewModel and RecentreOnPhone in AppHarness. The first test covers starting a zone at a
 * point, with and without a drawn radius, rejecting a circle that is too small, and recentring the
 * camera, first with no known phone position and then with one from the shadow LocationManager.
 * The second test takes a zone through saving, a failed validation, a successful edit and
 * deletion, and checks that each accepted change raised the revision in AppPrefs.
 */
package uk.co.beltebex.tripwire.ui.map

import android.location.Location
import android.location.LocationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.tripwire.AppHarness
import uk.co.beltebex.tripwire.data.local.AppPrefs
import uk.co.beltebex.tripwire.domain.Zone
import uk.co.beltebex.tripwire.domain.ZoneAction

@RunWith(AndroidJUnit4::class)
class MapScreenTest : AppHarness() {
    @Test
    fun dropsDrawsAndRecentres() {
        val map = viewModel<MapViewModel>()
        // Without a radius argument, the draft gets Zone.DEFAULT_RADIUS_M.
        map.beginNewZone(53.48, -2.24) // a long-press
        assertEquals(Zone.DEFAULT_RADIUS_M, map.editing.value!!.radiusM)
        map.beginNewZone(53.48, -2.24, 320) // a drawn circle
        assertEquals(320, map.editing.value!!.radiusM)
        map.tooSmall()
        assertTrue(map.message.value!!.startsWith("Too small"))

        val camera = CameraPositionState()
        val recentre = RecentreOnPhone(app, map, camera)
        // Before any location is known, recentring leaves the camera alone and posts a message
        // instead.
        runBlocking { recentre(this) }
        assertTrue(map.message.value!!.contains("position isn't known"))
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; time = System.currentTimeMillis()
        }
        // The simulated fix becomes the known position, so the next recentre moves the camera
        // target to 51.5, -0.12.
        shadowOf(app.getSystemService(LocationManager::class.java)!!).simulateLocation(here)
        runBlocking { recentre(this) }
        assertEquals(LatLng(51.5, -0.12), camera.position.target)
    }

    @Test
    fun zoneSavedRejectedEditedAndDeleted() {
        val map = viewModel<MapViewModel>()
        watch(map.zoneList)
        map.beginNewZone(53.48, -2.24)
        val relay = ZoneAction(ZoneAction.ON_ENTER, ZoneAction.TYPE_RELAY)
        map.updateDraft(map.editing.value!!.copy(name = "Gate", actions = listOf(relay)))
        map.save()
        until("the zone saved and the editor closed") {
            map.zoneList.value.map { it.name } == listOf("Gate") && map.editing.value == null
        }
        assertEquals(listOf(relay), map.zoneList.value.single().actions)

        map.edit(map.zoneList.value.single())
        map.updateDraft(map.editing.value!!.copy(radiusM = 10))
        map.save()
        // A radius of 10 fails validation, so the save reports zone.radius_m instead of writing
        // the zone.
        until("the problem shown") { map.problems.value.isNotEmpty() }
        assertEquals(listOf("zone.radius_m"), map.problems.value.map { it.path })
        assertEquals(10, map.editing.value!!.radiusM) // the editor stays open on the draft

        map.updateDraft(map.editing.value!!.copy(radiusM = 60, name = "Back gate"))
        map.save()
        until("the edit saved") { map.zoneList.value.map { it.name } == listOf("Back gate") && map.editing.value == null }
        map.edit(map.zoneList.value.single())
        map.delete()
        until("the zone deleted") { map.zoneList.value.isEmpty() && map.message.value == "Deleted Back gate" }
        // Three accepted writes each raised the revision by one: the save to 1, the edit to 2 and
        // the delete to 3, while the rejected save left it unchanged.
        assertEquals(3, runBlocking { AppPrefs(app).currentRevision() })
    }
}
