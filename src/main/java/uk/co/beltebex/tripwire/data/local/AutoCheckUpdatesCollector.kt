/*
 * Reads the auto-check-updates flag from each Preferences snapshot and passes it downstream, using
 * true when the key is absent.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoCheckUpdatesCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val enabled = value[AppPrefs.Keys.AUTO_CHECK_UPDATES] ?: true
        collector.emit(enabled)
    }
}
