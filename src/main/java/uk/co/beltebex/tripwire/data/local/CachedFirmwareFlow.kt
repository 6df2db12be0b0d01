/*
 * Exposes the cached firmware string from each preferences snapshot, emitting null while the key
 * is absent.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The cached firmware preference. */
class CachedFirmwareFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // No default applies; collectors must handle null.
        upstream.collect { value ->
            collector.emit(value[AppPrefs.Keys.CACHED_FIRMWARE])
        }
    }
}
