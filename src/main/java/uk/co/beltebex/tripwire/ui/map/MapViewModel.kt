package uk.co.beltebex.tripwire.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.beltebex.tripwire.BuildConfig
import uk.co.beltebex.tripwire.data.link.BleClient
import uk.co.beltebex.tripwire.data.link.NodeStatus
import uk.co.beltebex.tripwire.data.local.AppPrefs
import uk.co.beltebex.tripwire.data.sync.ZoneRepository
import uk.co.beltebex.tripwire.domain.Validation
import uk.co.beltebex.tripwire.domain.Zone

/**
 * Drives the Map screen: the saved zones, the zone being edited (a draft until
 * saved), its validation problems, and the node's live position. Registered
 * with Hilt by MapViewModel_HiltModules.
 */
class MapViewModel @Inject constructor(
    private val zones: ZoneRepository,
    prefs: AppPrefs,
    ble: BleClient,
) : ViewModel() {

    /**
     * The repository flow stays subscribed for 5 s after the last collector leaves, so a brief gap
     * between collectors does not restart it. The list starts empty until the repository emits.
     */
    val zoneList: StateFlow<List<Zone>> = zones.zones
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _editing = MutableStateFlow<Zone?>(null)
    val editing: StateFlow<Zone?> = _editing

    private val _problems = MutableStateFlow<List<Validation.Problem>>(emptyList())
    val problems: StateFlow<List<Validation.Problem>> = _problems

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    val nodeStatus: StateFlow<NodeStatus?> = ble.status

    /**
     * Falls back to the default icon until the preference emits.
     */
    val nodeIcon: StateFlow<String> = prefs.nodeIcon
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DEFAULT_NODE_ICON)

    /** The build carries no Google Maps API key, so the map stays blank. */
    val mapsKeyMissing: Boolean = BuildConfig.MAPS_API_KEY.isBlank()

    /** Opens the editor on a new zone centred at [lat], [lon]. */
    fun beginNewZone(lat: Double, lon: Double, radiusM: Int = Zone.DEFAULT_RADIUS_M) {
        val taken = zoneList.value.map { it.id }.toSet()
        // Draws new ids until one is not held by a saved zone, so a clash with an existing id
        // never becomes the draft's id.
        val id = generateSequence { Zone.newId() }.first { it !in taken }
        // The default name counts saved zones, so with 3 saved the draft is "Zone 4". Names can
        // repeat after a delete.
        edit(Zone(id = id, name = "Zone ${zoneList.value.size + 1}", lat = lat, lon = lon, radiusM = radiusM))
    }

    /** A drawn circle below the smallest radius. */
    fun tooSmall() {
        showMessage("Too small — a zone needs a radius of at least ${Zone.MIN_RADIUS_M} m.")
    }

    fun edit(zone: Zone) {
        // Clears problems left from a previous zone, so they never show against this one.
        _problems.value = emptyList()
        _editing.value = zone
    }

    /**
     * Problems are kept, so they stay visible while the draft is corrected and last until the next
     * save.
     */
    fun updateDraft(zone: Zone) {
        _editing.value = zone
    }

    /** Saves the draft; on problems the editor stays open and shows them. */
    fun save() {
        // Does nothing when no editor is open. The draft is captured now; later edits are not part
        // of this save.
        val draft = _editing.value ?: return
        viewModelScope.launch {
            val problems = zones.saveZone(draft)
            _problems.value = problems
            // The editor closes only on a clean save; otherwise it stays open with the problems
            // shown.
            if (problems.isEmpty()) {
                _editing.value = null
                showMessage("Saved ${draft.name}. Push the zones to the node from the Device tab.")
            }
        }
    }

    fun delete() {
        val draft = _editing.value ?: return
        viewModelScope.launch {
            zones.deleteZone(draft.id)
            // Closes the editor and clears its problems only after the delete has returned.
            dismissEditor()
            showMessage("Deleted ${draft.name}")
        }
    }

    fun dismissEditor() {
        _editing.value = null
        _problems.value = emptyList()
    }

    fun showMessage(text: String) {
        _message.value = text
    }

    fun clearMessage() {
        _message.value = null
    }

    private companion object {
        const val DEFAULT_NODE_ICON = "chip"
    }
}
