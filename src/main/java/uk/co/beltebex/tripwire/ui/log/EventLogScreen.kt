/*
 * Shows the event log: the view model's rows are collected as lifecycle-aware state and laid out
 * in one lazy column under a title, with each row drawn as a card by EventRow. When there are no
 * rows, a hint to fetch history from the Device tab appears below the title. Each event's t is
 * treated as seconds since the epoch and formatted by a single remembered formatter.
 */
package uk.co.beltebex.tripwire.ui.log

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The event log: every cached node event, in the order the DAO gives them. */
@Composable
fun EventLogScreen(model: EventLogViewModel = hiltViewModel()) {
    val rows by model.rows.collectAsStateWithLifecycle()
    // Remembered so recompositions reuse one formatter; Locale.UK fixes the digits, and with no
    // time zone set, times come out in the device's default zone.
    val format = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Text("Event log", style = MaterialTheme.typography.titleLarge) }
        // The hint is added alongside the rows, not instead of them, but it only appears when
        // there are none.
        if (rows.isEmpty()) {
            item {
                Text(
                    "No events yet — fetch the node's history on the Device tab.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Keys come from seq, so two rows with the same seq make LazyColumn throw; t is in
        // seconds, so t = 90 becomes 90 000 ms, shown as 1970-01-01 00:01:30 in UTC.
        items(rows, key = { it.event.seq }) { row -> EventRow(row, format.format(Date(row.event.t * 1000))) }
    }
}

@Composable
private fun EventRow(row: EventLogViewModel.Row, time: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(time, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Zone name and event name share one line, split by a middle dot.
            Text("${row.zoneName} · ${row.event.event}", style = MaterialTheme.typography.bodyLarge)
            // Blank or whitespace-only action text drops the third line entirely.
            if (row.event.actionsJoined.isNotBlank()) {
                Text(row.event.actionsJoined, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
