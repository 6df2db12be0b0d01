/*
 * Reads the device id from every Preferences snapshot and passes it downstream, or passes null
 * when the key is not stored.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeviceIdCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val id = value[AppPrefs.Keys.DEVICE_ID]
        collector.emit(id)
    }
}
