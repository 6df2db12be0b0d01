/*
 * Reads the pending downloads string from each Preferences snapshot and uses "{}" when the key is
 * unset, so downstream always gets a value.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PendingDownloadsCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val downloads = value[AppPrefs.Keys.PENDING_DOWNLOADS] ?: "{}"
        collector.emit(downloads)
    }
}
