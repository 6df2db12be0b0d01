/*
 * Stores the node icon string, or removes its key when given null so later reads find no value.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class NodeIconEdit(
    private val value: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        if (value != null) preferences[AppPrefs.Keys.NODE_ICON] = value
        else preferences.remove(AppPrefs.Keys.NODE_ICON)
    }
}
