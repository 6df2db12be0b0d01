package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoCheckUpdatesCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val enabled = (value as Preferences)[AppPrefs.Keys.AUTO_CHECK_UPDATES] ?: true
        collector.emit(enabled)
    }
}
