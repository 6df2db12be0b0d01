/*
 * Records the paired device's id and address within a single preferences edit.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class PairedDeviceEdit(
    private val id: String?,
    private val address: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A null id or address removes just that key, so passing two nulls clears both.
        if (id != null) preferences[AppPrefs.Keys.DEVICE_ID] = id
        else preferences.remove(AppPrefs.Keys.DEVICE_ID)
        if (address != null) preferences[AppPrefs.Keys.DEVICE_ADDRESS] = address
        else preferences.remove(AppPrefs.Keys.DEVICE_ADDRESS)
    }
}
