package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeviceAddressCollector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val address = (value as Preferences)[AppPrefs.Keys.DEVICE_ADDRESS]
        collector.emit(address)
    }
}
