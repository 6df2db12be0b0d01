/*
 * Persists app settings in a preferences DataStore obtained through getDataStore(context). Each
 * setting is read as a Flow property built over the store's data stream, and each setter runs one
 * edit call. Most reads and writes are delegated to helper flow and edit objects. bumpRevision
 * does its read and write inline in a single edit.
 */
package uk.co.beltebex.tripwire.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

@Singleton
class AppPrefs @Inject constructor(private val context: Context) {

    /**
     * The key strings are the names stored on disk, so renaming one makes previously saved values
     * unreachable under the new name.
     */
    internal object Keys {
        val REVISION = intPreferencesKey("zone_revision")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val DEVICE_ADDRESS = stringPreferencesKey("device_address")
        val AUTO_CHECK_UPDATES = booleanPreferencesKey("auto_check_updates")
        val AUTO_DOWNLOAD_UPDATES = booleanPreferencesKey("auto_download_updates")
        val AUTO_INSTALL_UPDATES = booleanPreferencesKey("auto_install_updates")
        val PENDING_APK = stringPreferencesKey("pending_apk")
        val PENDING_APK_VERSION = stringPreferencesKey("pending_apk_version")
        val CACHED_FIRMWARE = stringPreferencesKey("cached_firmware")
        val CACHED_FIRMWARE_VERSION = stringPreferencesKey("cached_firmware_version")
        val PENDING_DOWNLOADS = stringPreferencesKey("pending_downloads")
        val NODE_ICON = stringPreferencesKey("node_icon")
    }

    /**
     * The flows are built once at construction. Collectors receive the stored value again after
     * each committed edit.
     */
    val revision: Flow<Int> = RevisionFlow(getDataStore(context).data)

    val deviceId: Flow<String?> = DeviceIdFlow(getDataStore(context).data)

    val deviceAddress: Flow<String?> = DeviceAddressFlow(getDataStore(context).data)

    val autoCheckUpdates: Flow<Boolean> = AutoCheckUpdatesFlow(getDataStore(context).data)
    val autoDownloadUpdates: Flow<Boolean> = AutoDownloadUpdatesFlow(getDataStore(context).data)
    val autoInstallUpdates: Flow<Boolean> = AutoInstallUpdatesFlow(getDataStore(context).data)

    /** Path to a downloaded APK awaiting install */
    val pendingApk: Flow<String?> = PendingApkFlow(getDataStore(context).data)
    val pendingApkVersion: Flow<String?> = PendingApkVersionFlow(getDataStore(context).data)

    /** Path to cached firmware file and version */
    val cachedFirmware: Flow<String?> = CachedFirmwareFlow(getDataStore(context).data)
    val cachedFirmwareVersion: Flow<String?> = CachedFirmwareVersionFlow(getDataStore(context).data)

    /** Pending asset downloads */
    val pendingDownloads: Flow<String> = PendingDownloadsFlow(getDataStore(context).data)

    /** User-chosen node icon */
    val nodeIcon: Flow<String> = NodeIconFlow(getDataStore(context).data)

    suspend fun setNodeIcon(value: String?) {
        getDataStore(context).edit(NodeIconEdit(value))
    }

    suspend fun setPendingDownloads(value: String?) {
        getDataStore(context).edit(PendingDownloadsEdit(value))
    }

    /**
     * Suspends until revision emits, then stops collecting, so the caller gets a single snapshot
     * rather than a live stream.
     */
    suspend fun currentRevision(): Int = revision.first()

    /**
     * Atomic read-increment-write of the zone revision.
     */
    suspend fun bumpRevision(): Int {
        // The edit lambda captures and assigns this variable. edit returns only after the
        // transform has run and been committed, so the value returned is the one actually stored.
        var next = 0
        // The read and the write sit in one edit, which DataStore serializes, so two concurrent
        // bumps cannot both read the same value. Pairing currentRevision with setRevision would
        // allow that.
        getDataStore(context).edit { prefs ->
            val current = prefs[Keys.REVISION] ?: 0
            // With no stored revision this gives 0 + 1 = 1. A stored 5 becomes 6.
            next = current + 1
            prefs[Keys.REVISION] = next
        }
        return next
    }

    /**
     * Overwrites the revision unconditionally, with no comparison to the current value.
     */
    suspend fun setRevision(value: Int) {
        getDataStore(context).edit(RevisionEdit(value))
    }

    /**
     * Both values go to a single edit call, so whatever it writes is committed as one transaction.
     */
    suspend fun setPairedDevice(id: String?, address: String?) {
        getDataStore(context).edit(PairedDeviceEdit(id, address))
    }

    /**
     * The .let {} discards the Preferences that edit returns, so these expression-bodied setters
     * return Unit.
     */
    suspend fun setAutoCheckUpdates(value: Boolean) = getDataStore(context).edit(AutoCheckUpdatesEdit(value)).let {}
    suspend fun setAutoDownloadUpdates(value: Boolean) = getDataStore(context).edit(AutoDownloadUpdatesEdit(value)).let {}
    suspend fun setAutoInstallUpdates(value: Boolean) = getDataStore(context).edit(AutoInstallUpdatesEdit(value)).let {}
    suspend fun setPendingApk(path: String?, version: String?) = getDataStore(context).edit(PendingApkEdit(path, version)).let {}
    suspend fun setCachedFirmware(path: String?, version: String?) = getDataStore(context).edit(CachedFirmwareEdit(path, version)).let {}
}
