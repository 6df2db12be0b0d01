/*
 * Shows a full-screen hybrid map for the zones, with hint banners, two floating buttons and a zone
 * editor sheet over it. The view model's flows are collected as lifecycle-aware state. Some of
 * that state, and three locally remembered draw-mode states, are passed as holders to the overlay
 * and gesture helpers. User actions go back to the view model: long-press, the draw gesture,
 * recentring and the editor callbacks. On entry the screen asks once for fine location, and each
 * view model message is shown as a snackbar and then cleared.
 */
package uk.co.beltebex.tripwire.ui.map

import android.Manifest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Marked internal, so other files in the module can use the same node marker colour.
 */
internal val NODE_MARKER_COLOUR = Color(0xFFC3A67F)

/**
 * The zone map: a hybrid map with the zones drawn over it. Long-pressing the map drops a new
 * zone there; the pencil button toggles drawing a zone instead (press at the centre, drag
 * outwards to set the radius). The zone being edited is shown in the editor sheet.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun MapScreen(model: MapViewModel = hiltViewModel()) {
    // The State holders are kept next to the delegated values so they can be passed on whole. The
    // value is then read wherever the receiver reads it, rather than here.
    val zonesState = model.zoneList.collectAsStateWithLifecycle()
    val zones by zonesState
    val editingState = model.editing.collectAsStateWithLifecycle()
    val editing by editingState
    val problems by model.problems.collectAsStateWithLifecycle()
    val statusState = model.nodeStatus.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val nodeIconState = model.nodeIcon.collectAsStateWithLifecycle()

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val location = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)
    // Ask for location as soon as the screen opens.
    LaunchedEffect(Unit) { location.launchPermissionRequest() }
    // The camera starts at a fixed point at zoom 12. Being remembered, later pans and zooms
    // survive recomposition.
    val cameraState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(LatLng(53.4808, -2.2426), 12f)
    }
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the message, so each new non-null message restarts the effect. showSnackbar
    // suspends until the snackbar goes away, and only then is clearMessage called. If the message
    // changes meanwhile, this run is cancelled before clearing and the new one starts.
    LaunchedEffect(message) {
        val text = message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(text)
        model.clearMessage()
    }

    // Draw-a-radius state, shared by the hint banners and the drawing gesture over the map.
    val drawModeState = remember { mutableStateOf(false) }
    var drawMode by drawModeState
    val drawCentreState = remember { mutableStateOf<LatLng?>(null) }
    val drawCentre by drawCentreState
    val drawRadiusState = remember { mutableStateOf(0.0) }
    val drawRadiusMetres by drawRadiusState

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { _ ->
        Box(modifier = Modifier.fillMaxSize()) {
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraState,
                properties = MapProperties(
                    mapType = MapType.HYBRID,
                    // the blue dot at the user's own position, once location is allowed
                    isMyLocationEnabled = location.status.isGranted,
                ),
                uiSettings = MapUiSettings(
                    // the recentre button below replaces the map's own one
                    myLocationButtonEnabled = false,
                    zoomControlsEnabled = false,
                ),
                onMapLongClick = { position ->
                    model.beginNewZone(position.latitude, position.longitude)
                },
                content = {
                    MapOverlays(
                        zonesState,
                        model,
                        editingState,
                        drawModeState,
                        context,
                        drawCentreState,
                        drawRadiusState,
                        statusState,
                        nodeIconState,
                    )()
                },
            )

            // Draw-a-radius gesture: only laid over the map while the toggle is on.
            if (drawMode) {
                // This box is only in composition while draw mode is on, so turning the toggle off
                // removes its touch layer from over the map. The gesture gets the camera state,
                // the centre and radius holders, the view model and the draw-mode holder.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .pointerInput(
                                cameraState,
                                DrawZoneGesture(
                                    cameraState,
                                    drawCentreState,
                                    drawRadiusState,
                                    model,
                                    drawModeState,
                                ),
                            ),
                )
            }

            Column(
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This banner does not depend on draw mode or zones, so it can stack above one of
                // the hints below.
                if (model.mapsKeyMissing) {
                    Banner("No Google Maps API key in this build \u2014 the map will stay blank. Set MAPS_API_KEY in android/local.properties.")
                }
                // The branches are checked in order and at most one hint shows. While dragging,
                // the live radius is rounded, so 152.6 m shows as "Radius 153 m". With no centre
                // yet, the press-and-drag instruction shows. The long-press hint shows only when
                // there are no zones and nothing is being edited.
                if (drawMode && drawCentre != null) {
                    Banner("Radius ${drawRadiusMetres.roundToInt()} m \u2014 release to set it.")
                } else if (drawMode) {
                    Banner("Press at the centre and drag outwards to draw the zone.")
                } else if (zones.isEmpty() && editing == null) {
                    Banner("Long-press the map to drop a zone, or use the pencil to draw one.")
                }
            }

            // Bottom-end holds the draw toggle above the recentre button. The recentre button
            // recentres and, if permission was refused, asks for it.
            Column(
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .navigationBarsPadding()
                        .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The toggle just flips the local draw-mode state. The container colour switches
                // to primary while the mode is on.
                FloatingActionButton(
                    onClick = {
                        drawMode = !drawMode
                    },
                    containerColor =
                        if (drawMode) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.surfaceContainerHigh
                        },
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Edit,
                        contentDescription = "Draw the zone by radius",
                    )
                }
                // Without permission, a press only asks for it and does not recentre. With
                // permission, recentring runs in the composition's scope, so the job is cancelled
                // if the screen leaves composition.
                FloatingActionButton(
                    onClick = {
                        if (!location.status.isGranted) {
                            location.launchPermissionRequest()
                        } else {
                            scope.launch(block = RecentreOnPhone(context, model, cameraState))
                        }
                    },
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.MyLocation,
                        contentDescription = "Centre the map on your position",
                    )
                }
            }
        }
    }

    // The sheet is composed outside the Scaffold, only while a draft is being edited. isNew is
    // true when no zone in the current list shares the draft's id. For example, a dropped zone
    // whose id is not yet in the list opens as new.
    editing?.let { draft ->
        ZoneEditorSheet(
            zone = draft,
            problems = problems,
            isNew = zones.none { it.id == draft.id },
            onChange = model::updateDraft,
            onSave = model::save,
            onDelete = model::delete,
            onDismiss = model::dismissEditor,
        )
    }
}

/**
 * Each banner is full width with an 8 dp bottom gap, so stacked banners in the top column stay
 * apart.
 */
@Composable
private fun Banner(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Text(
            text,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
