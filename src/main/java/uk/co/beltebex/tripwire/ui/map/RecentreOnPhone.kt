/*
 * Recentres the map camera on the phone's newest cached position, as a suspend function object
 * whose scope argument goes unused. It asks every enabled location provider for its last fix and
 * keeps the newest; if none has one, it posts a message through the map view model and leaves the
 * camera alone.
 */
package uk.co.beltebex.tripwire.ui.map

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.CoroutineScope

/** Moves the camera to the phone's last known position. */
internal class RecentreOnPhone(
    private val context: Context,
    private val vm: MapViewModel,
    private val camera: CameraPositionState,
) : suspend (CoroutineScope) -> Unit {
    @SuppressLint("MissingPermission") // only launched once location is granted
    override suspend fun invoke(scope: CoroutineScope) {
        val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Providers without a fix are dropped, then the fix with the latest time wins.
        val here = locations.getProviders(true)
            .mapNotNull { locations.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        if (here == null) {
            vm.showMessage("Your position isn't known yet — try again in a moment.")
            return
        }
        // Zoom 16 frames a few streets around the phone.
        camera.position = CameraPosition.fromLatLngZoom(LatLng(here.latitude, here.longitude), 16f)
    }
}
