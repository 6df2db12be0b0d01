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

    val revision: Flow<Int> = AppPrefsSpecialInlinedMapClosure(getDataStore(context).data)

    val deviceId: Flow<String?> = AppPrefsSpecialInlinedMapClosure2(getDataStore(context).data)

    val deviceAddress: Flow<String?> = AppPrefsSpecialInlinedMapClosure3(getDataStore(context).data)

    val autoCheckUpdates: Flow<Boolean> = AppPrefsSpecialInlinedMapClosure4(getDataStore(context).data)
    val autoDownloadUpdates: Flow<Boolean> = AppPrefsSpecialInlinedMapClosure5(getDataStore(context).data)
    val autoInstallUpdates: Flow<Boolean> = AppPrefsSpecialInlinedMapClosure6(getDataStore(context).data)

    /** Path to a downloaded APK awaiting install */
    val pendingApk: Flow<String?> = AppPrefsSpecialInlinedMapClosure7(getDataStore(context).data)
    val pendingApkVersion: Flow<String?> = AppPrefsSpecialInlinedMapClosure8(getDataStore(context).data)

    /** Path to cached firmware file and version */
    val cachedFirmware: Flow<String?> = AppPrefsSpecialInlinedMapClosure9(getDataStore(context).data)
    val cachedFirmwareVersion: Flow<String?> = AppPrefsSpecialInlinedMapClosure10(getDataStore(context).data)

    /** Pending asset downloads */
    val pendingDownloads: Flow<String> = AppPrefsSpecialInlinedMapClosure12(getDataStore(context).data)

    /** User-chosen node icon */
    val nodeIcon: Flow<String> = AppPrefsSpecialInlinedMapClosure11(getDataStore(context).data)

    suspend fun setNodeIcon(value: String?) {
        getDataStore(context).edit(AppPrefsSetNodeIconClosure2(value))
    }

    suspend fun setPendingDownloads(value: String?) {
        getDataStore(context).edit(AppPrefsSetPendingDownloadsClosure2(value))
    }

    suspend fun currentRevision(): Int = revision.first()

    /**
     * Atomic read-increment-write of the zone revision.
     */
    suspend fun bumpRevision(): Int {
        var next = 0
        getDataStore(context).edit { prefs ->
            val current = prefs[Keys.REVISION] ?: 0
            next = current + 1
            prefs[Keys.REVISION] = next
        }
        return next
    }

    suspend fun setRevision(value: Int) {
        getDataStore(context).edit(AppPrefsSetRevisionClosure2(value))
    }

    suspend fun setPairedDevice(id: String?, address: String?) {
        getDataStore(context).edit(AppPrefsSetPairedDeviceClosure2(id, address))
    }

    suspend fun setAutoCheckUpdates(value: Boolean) = getDataStore(context).edit(AppPrefsSetAutoCheckUpdatesClosure2(value)).let {}
    suspend fun setAutoDownloadUpdates(value: Boolean) = getDataStore(context).edit(AppPrefsSetAutoDownloadUpdatesClosure2(value)).let {}
    suspend fun setAutoInstallUpdates(value: Boolean) = getDataStore(context).edit(AppPrefsSetAutoInstallUpdatesClosure2(value)).let {}
    suspend fun setPendingApk(path: String?, version: String?) = getDataStore(context).edit(AppPrefsSetPendingApkClosure2(path, version)).let {}
    suspend fun setCachedFirmware(path: String?, version: String?) = getDataStore(context).edit(AppPrefsSetCachedFirmwareClosure2(path, version)).let {}
}
