/*
 * Turns a preferences flow into a flow of revision numbers by wrapping each downstream collector
 * in RevisionCollector.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RevisionFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    /**
     * Every collect starts a fresh upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect(RevisionCollector(collector))
}
