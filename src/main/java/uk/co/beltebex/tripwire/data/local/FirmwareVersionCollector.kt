package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FirmwareVersionCollector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val version = (value as Preferences)[AppPrefs.Keys.CACHED_FIRMWARE_VERSION]
        collector.emit(version)
    }
}
