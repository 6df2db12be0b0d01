/*
 * Emits the pending APK string from each upstream preferences snapshot, or null while none is
 * stored.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The pending update APK preference. */
class PendingApkFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every snapshot re-emits, changed or not.
        upstream.collect { value ->
            collector.emit(value[AppPrefs.Keys.PENDING_APK])
        }
    }
}
