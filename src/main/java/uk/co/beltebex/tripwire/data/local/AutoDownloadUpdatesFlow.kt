/*
 * Maps each upstream preferences snapshot to the auto-download flag, using true when the key is
 * unset.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The "download automatically" update preference, defaulting to true. */
class AutoDownloadUpdatesFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits on every snapshot, so unrelated edits repeat values.
        upstream.collect { value ->
            collector.emit(value[AppPrefs.Keys.AUTO_DOWNLOAD_UPDATES] ?: true)
        }
    }
}
