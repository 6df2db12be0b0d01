/*
 * Reads the device address from each Preferences snapshot and passes it downstream, or passes null
 * when the key has no value.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeviceAddressCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val address = value[AppPrefs.Keys.DEVICE_ADDRESS]
        collector.emit(address)
    }
}
