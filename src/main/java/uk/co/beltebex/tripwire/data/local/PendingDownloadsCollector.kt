package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PendingDownloadsCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val downloads = (value as Preferences)[AppPrefs.Keys.PENDING_DOWNLOADS] ?: "{}"
        collector.emit(downloads)
    }
}
