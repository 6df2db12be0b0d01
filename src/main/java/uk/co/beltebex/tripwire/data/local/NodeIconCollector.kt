package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NodeIconCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val icon = (value as Preferences)[AppPrefs.Keys.NODE_ICON] ?: "chip"
        collector.emit(icon)
    }
}
