package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class AppPrefsSetPairedDeviceClosure2(
    private val id: String,
    private val address: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPrefs.Keys.DEVICE_ID] = id
        preferences[AppPrefs.Keys.DEVICE_ADDRESS] = address
    }
}
