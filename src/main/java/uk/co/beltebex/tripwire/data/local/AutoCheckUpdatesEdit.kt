/*
 * Writes the captured Boolean under the auto-check key, typed to fit DataStore's edit transform
 * signature.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class AutoCheckUpdatesEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPrefs.Keys.AUTO_CHECK_UPDATES] = value
    }
}
