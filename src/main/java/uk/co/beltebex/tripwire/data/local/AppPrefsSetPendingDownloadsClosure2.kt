package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class AppPrefsSetPendingDownloadsClosure2(
    private val value: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPrefs.Keys.PENDING_DOWNLOADS] = value
    }
}
