/*
 * Draws every map overlay from shared state in one composable call. Each saved zone gets a circle
 * and a marker, shown with the unsaved draft in its place when the ids match. An edited zone not
 * yet in the list gets a draft circle and marker. A drag in progress gets a live circle, and the
 * node gets a marker once its fix is usable. Reading each State through delegation makes the call
 * recompose whenever any of them changes.
 */
package uk.co.beltebex.tripwire.ui.map

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import uk.co.beltebex.tripwire.data.link.NodeStatus
import uk.co.beltebex.tripwire.domain.Zone
import uk.co.beltebex.tripwire.ui.common.MapIcons
import uk.co.beltebex.tripwire.ui.common.ZoneColours

/** The map's overlays: the zones, the editor's draft, the zone being drawn and the node's marker. */
internal class MapOverlays(
    private val zonesState: State<List<Zone>>,
    private val vm: MapViewModel,
    private val editingState: State<Zone?>,
    private val drawModeState: MutableState<Boolean>,
    private val context: Context,
    private val drawCentreState: MutableState<LatLng?>,
    private val drawRadiusState: MutableState<Double>,
    private val statusState: State<NodeStatus?>,
    private val nodeIconState: State<String>,
) {
    @Composable
    operator fun invoke() {
        val zones by zonesState
        val draft by editingState
        val drawing by drawModeState
        val drawCentre by drawCentreState
        val drawRadius by drawRadiusState
        val status by statusState
        val nodeIcon by nodeIconState

        for (z in zones) {
            val editing = draft
            // While a saved zone is being edited, its draft values (position, radius and colour)
            // are drawn in place of the stored ones. Taps still pass the stored zone z to edit.
            val active = if (editing != null && editing.id == z.id) editing else z
            // A disabled zone keeps its colour but gets a thinner stroke and a quarter of the fill
            // alpha, so 0.4 becomes 0.1. Circles ignore taps in draw mode, so a drag is not also
            // taken as a click.
            Circle(
                center = LatLng(active.lat, active.lon),
                radius = active.radiusM.toDouble(),
                strokeColor = ZoneColours.parse(active.colour),
                fillColor = if (active.enabled) ZoneColours.fill(
                    active.colour,
                    active.fillAlpha
                ) else ZoneColours.fill(active.colour, active.fillAlpha * 0.25f),
                strokeWidth = if (active.enabled) 4f else 2f,
                clickable = !drawing,
                onClick = { vm.edit(z) },
            )
            // The icon bitmap is rebuilt only when the icon or colour changes. Returning true from
            // onClick marks the tap as handled, which stops the map's default marker behaviour.
            Marker(
                state = MarkerState(LatLng(active.lat, active.lon)),
                title = active.name,
                snippet = "${active.radiusM} m · ${active.actions.size} action(s)",
                icon = remember(active.icon, active.colour) {
                    MapIcons.marker(
                        context,
                        MapIcons.zone(active.icon),
                        ZoneColours.parse(active.colour),
                        highlighted = false,
                    )
                },
                onClick = { vm.edit(z); true },
            )
        }
        // An edited zone whose id is not in the list (a new, unsaved one) is drawn as a draft:
        // its circle plus a marker for it.
        val fresh = draft?.takeIf { d -> zones.none { it.id == d.id } }
        if (fresh != null) {
            Circle(
                center = LatLng(fresh.lat, fresh.lon),
                radius = fresh.radiusM.toDouble(),
                strokeColor = ZoneColours.parse(fresh.colour),
                fillColor = ZoneColours.fill(fresh.colour, fresh.fillAlpha),
                strokeWidth = 4f,
            )
            Marker(
                state = MarkerState(LatLng(fresh.lat, fresh.lon)),
                title = fresh.name,
                icon = remember(fresh.icon, fresh.colour) {
                    MapIcons.marker(
                        context, MapIcons.zone(fresh.icon), ZoneColours.parse(fresh.colour),
                        highlighted = false
                    )
                },
            )
        }
        // In-progress drag: a solid circle from the drag-start centre with the dragged
        // (current) radius, so the drag reads as drawing the zone it becomes.
        val centre = drawCentre
        if (centre != null) {
            // The 1 m floor means a drag that has not moved yet, with its radius still at 0.0,
            // still draws a circle.
            val r = drawRadius.coerceAtLeast(1.0)
            Circle(
                center = centre, radius = r, strokeColor = ZoneColours.parse(Zone.DEFAULT_COLOUR),
                fillColor = ZoneColours.fill(Zone.DEFAULT_COLOUR, Zone.DEFAULT_FILL_ALPHA), strokeWidth = 4f,
            )
        }
        // Live node position, shown once the GPS has a usable fix.
        val node = status?.takeIf { it.fixUsable && it.lat != null && it.lon != null }
        // The !! below depends on the takeIf above, which has already checked lat and lon for
        // null.
        if (node != null) {
            Marker(
                state = MarkerState(LatLng(node.lat!!, node.lon!!)),
                title = "Node",
                snippet = "${node.satellites} sats · HDOP ${node.hdop}",
                icon = remember(nodeIcon) {
                    // This is keyed only on nodeIcon, so position updates reuse the same bitmap.
                    MapIcons.marker(
                        context, MapIcons.node(nodeIcon), NODE_MARKER_COLOUR, highlighted = true
                    )
                },
            )
        }
    }
}
