package uk.co.beltebex.tripwire.ui.log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import uk.co.beltebex.tripwire.data.local.EventEntity
import uk.co.beltebex.tripwire.data.sync.ZoneRepository

/** Event log: every event across the fences, labelled by fence name. */
@HiltViewModel
class EventLogViewModel @Inject constructor(zones: ZoneRepository) : ViewModel() {

    /** One log line: the event plus the fence it fired on (resolved to its name). */
    data class Row(val event: EventEntity, val zoneName: String)

    /** Events × zones → labelled rows. */
    val rows: StateFlow<List<Row>> = combine(zones.events, zones.zones) { events, zoneList ->
        val names = zoneList.associate { it.id to it.name }
        /**
         * The label is the zone name if found, else the raw zoneId, else "—" when the event has
         * none. Duplicate zone ids keep the last name. Any change to zones or events relabels
         * every row.
         */
        events.map { Row(it, names[it.zoneId] ?: it.zoneId ?: "—") }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
