package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeviceIdCollector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val id = (value as Preferences)[AppPrefs.Keys.DEVICE_ID]
        collector.emit(id)
    }
}
