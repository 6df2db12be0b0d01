package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// Maps each preferences snapshot to its stored revision, defaulting to 0.
class RevisionCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    /**
     * Reads as 0 before any RevisionEdit has run.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[AppPrefs.Keys.REVISION] ?: 0)
}
