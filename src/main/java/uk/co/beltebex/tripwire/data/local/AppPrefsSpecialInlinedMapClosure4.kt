package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsSpecialInlinedMapClosure4(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoCheckUpdatesCollector<Preferences>(collector))
    }
}
