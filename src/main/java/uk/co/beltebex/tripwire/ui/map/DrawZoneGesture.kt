/*
 * Turns a one-finger drag on the map into a new zone. Drag start fixes the centre through the
 * camera projection, each move sets the radius to the ground distance from that centre, and drag
 * end passes the centre and rounded radius to the view model. Centre and radius live in shared
 * MutableStates, so a composable reading them can draw the circle while the drag is still going
 * on.
 */
package uk.co.beltebex.tripwire.ui.map

import android.graphics.Point
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputScope
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import uk.co.beltebex.tripwire.domain.Geo
import uk.co.beltebex.tripwire.domain.Zone
import kotlin.math.roundToInt

/**
 * Draw mode: a one-finger drag draws a zone. Drag from the centre out to the
 * radius; lifting begins a new zone of that size.
 */
internal class DrawZoneGesture(
    private val camera: CameraPositionState,
    private val drawCentreState: MutableState<LatLng?>,
    private val drawRadiusState: MutableState<Double>,
    private val vm: MapViewModel,
    private val drawModeState: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // These are delegated vars, so each assignment below writes straight through to the shared
        // state objects.
        var drawCentre by drawCentreState
        var drawRadius by drawRadiusState
        var drawMode by drawModeState
        // A callback that finds no camera projection returns early, so a drag that starts before
        // the map has a projection records nothing. A cancelled drag clears the circle but leaves
        // draw mode on.
        scope.detectDragGestures(
            onDragStart = { start ->
                val map = camera.projection ?: return@detectDragGestures
                drawCentre = map.fromScreenLocation(Point(start.x.roundToInt(), start.y.roundToInt()))
                drawRadius = 0.0
            },
            onDrag = { change, _ ->
                val map = camera.projection ?: return@detectDragGestures
                val c = drawCentre ?: return@detectDragGestures
                val p = map.fromScreenLocation(
                    Point(
                        change.position.x.roundToInt(),
                        change.position.y.roundToInt()
                    )
                )
                drawRadius = Geo.distanceM(c.latitude, c.longitude, p.latitude, p.longitude)
            },
            onDragEnd = {
                val c = drawCentre
                if (c != null && drawRadius >= Zone.MIN_RADIUS_M) {
                    // The radius is rounded only here, and the size check uses the unrounded
                    // value. For example, 123.6 m passes and is saved as 124.
                    vm.beginNewZone(c.latitude, c.longitude, drawRadius.roundToInt())
                } else if (c != null) {
                    vm.tooSmall() // drawn, but too small to save
                }
                drawCentre = null; drawRadius = 0.0; drawMode = false
            },
            onDragCancel = { drawCentre = null; drawRadius = 0.0 },
        )
    }
}
