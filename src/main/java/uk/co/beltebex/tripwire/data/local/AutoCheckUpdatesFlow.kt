/*
 * Turns a Preferences flow into a Boolean flow by routing each snapshot through
 * AutoCheckUpdatesCollector, so a missing key reads as true.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoCheckUpdatesFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoCheckUpdatesCollector(collector))
    }
}
