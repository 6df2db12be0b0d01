/*
 * Overwrites the stored revision; RevisionFlow reads it back, treating an absent key as 0.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class RevisionEdit(
    private val value: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPrefs.Keys.REVISION] = value
    }
}
