/*
 * Reads the cached firmware version from each Preferences snapshot and passes it on, or passes
 * null when nothing has been cached yet.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FirmwareVersionCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val version = value[AppPrefs.Keys.CACHED_FIRMWARE_VERSION]
        collector.emit(version)
    }
}
