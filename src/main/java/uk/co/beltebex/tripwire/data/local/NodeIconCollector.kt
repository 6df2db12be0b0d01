/*
 * Reads the node icon name from each Preferences snapshot and uses "chip" when the key is missing,
 * so downstream never receives null.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NodeIconCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val icon = value[AppPrefs.Keys.NODE_ICON] ?: "chip"
        collector.emit(icon)
    }
}
