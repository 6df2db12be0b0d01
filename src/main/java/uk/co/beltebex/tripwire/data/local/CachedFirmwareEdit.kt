/*
 * Stores or clears the cached firmware path and version within one preferences edit.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class CachedFirmwareEdit(
    private val path: String?,
    private val version: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Each key is handled on its own, so a null version clears only the version while a given
        // path is still written.
        if (path != null) preferences[AppPrefs.Keys.CACHED_FIRMWARE] = path
        else preferences.remove(AppPrefs.Keys.CACHED_FIRMWARE)
        if (version != null) preferences[AppPrefs.Keys.CACHED_FIRMWARE_VERSION] = version
        else preferences.remove(AppPrefs.Keys.CACHED_FIRMWARE_VERSION)
    }
}
