/*
 * Turns a Preferences flow into a nullable String flow of the cached firmware version through
 * FirmwareVersionCollector, which emits null when nothing is cached.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CachedFirmwareVersionFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(FirmwareVersionCollector(collector))
    }
}
