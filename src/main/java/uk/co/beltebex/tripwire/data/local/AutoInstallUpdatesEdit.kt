/*
 * Writes the captured Boolean under the auto-install key, typed to fit DataStore's edit transform
 * signature.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class AutoInstallUpdatesEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPrefs.Keys.AUTO_INSTALL_UPDATES] = value
    }
}
