/*
 * Saves the pending-downloads string under its key, or deletes that key when given null.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class PendingDownloadsEdit(
    private val value: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        if (value != null) preferences[AppPrefs.Keys.PENDING_DOWNLOADS] = value
        else preferences.remove(AppPrefs.Keys.PENDING_DOWNLOADS)
    }
}
