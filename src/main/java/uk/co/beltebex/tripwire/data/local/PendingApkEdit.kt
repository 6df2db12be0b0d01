/*
 * Stores or clears the pending APK path and its version within one preferences edit.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class PendingApkEdit(
    private val path: String?,
    private val version: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Path and version are written or removed separately, so one may be present without the
        // other.
        if (path != null) preferences[AppPrefs.Keys.PENDING_APK] = path
        else preferences.remove(AppPrefs.Keys.PENDING_APK)
        if (version != null) preferences[AppPrefs.Keys.PENDING_APK_VERSION] = version
        else preferences.remove(AppPrefs.Keys.PENDING_APK_VERSION)
    }
}
