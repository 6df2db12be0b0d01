/*
 * Backs the settings screen by exposing update status, version details and the auto-update and
 * icon preferences as flows, and by starting update checks and downloads. On creation it
 * reconciles pending downloads, reads any pending APK path and then checks for app and firmware
 * updates, keeping each returned manifest. The download methods need a manifest from that check
 * and return quietly without one. Each started download is polled until it ends, after which the
 * pending APK path is read again.
 */
package uk.co.beltebex.tripwire.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.beltebex.tripwire.data.local.AppPrefs
import uk.co.beltebex.tripwire.data.update.AppManifest
import uk.co.beltebex.tripwire.data.update.FirmwareManifest
import uk.co.beltebex.tripwire.data.update.Installer
import uk.co.beltebex.tripwire.data.update.UpdateRepository

class SettingsViewModel @Inject constructor(
    private val updates: UpdateRepository,
    private val prefs: AppPrefs,
    val installer: Installer,
) : ViewModel() {

    val appStatus = updates.appStatus
    val firmwareStatus = updates.firmwareStatus

    /**
     * Each preference keeps its upstream collection for five seconds after the last subscriber
     * leaves, and shows the given initial value only until the preference flow first emits.
     */
    val autoCheck = prefs.autoCheckUpdates.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val autoDownload = prefs.autoDownloadUpdates.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val autoInstall = prefs.autoInstallUpdates.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val nodeIcon = prefs.nodeIcon.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "chip")

    val installedVersion = updates.installedVersion
    val installedVersionCode = updates.installedVersionCode
    val updateHost = UpdateRepository.BASE

    /** Path of the downloaded APK awaiting install, or null if there is none. */
    private val _pendingApk = MutableStateFlow<String?>(null)
    val pendingApk: StateFlow<String?> = _pendingApk

    private var appManifest: AppManifest? = null
    private var firmwareManifest: FirmwareManifest? = null

    /**
     * Reconciling runs before the pending path is read, and both run before checkAll in the same
     * coroutine.
     */
    init {
        viewModelScope.launch {
            updates.reconcilePendingDownloads()
            _pendingApk.value = updates.pendingApkPath()
            checkAll()
        }
    }

    /**
     * Each check runs in its own coroutine, so neither waits for the other, and each manifest is
     * replaced by whatever its check returns.
     */
    fun checkAll() {
        viewModelScope.launch { appManifest = updates.checkApp() }
        viewModelScope.launch { firmwareManifest = updates.checkFirmware() }
    }

    fun downloadApp() {
        val m = appManifest ?: return
        val id = updates.downloadApp(m)
        trackProgress(id, UpdateRepository.KIND_APP, m.version)
    }

    fun downloadFirmware() {
        val m = firmwareManifest ?: return
        val id = updates.downloadFirmware(m)
        trackProgress(id, UpdateRepository.KIND_FIRMWARE, m.version)
    }

    /** Polls the download's progress until it completes or is no longer known. */
    private fun trackProgress(id: Long, kind: String, version: String) {
        viewModelScope.launch {
            // Polling stops when progressOf returns null or when the downloaded amount reaches a
            // positive total; with a total of 0, a pair such as (600, 0) keeps polling every 600
            // ms.
            while (true) {
                val p = updates.progressOf(id) ?: break
                updates.noteProgress(kind, version, p.first, p.second)
                if (p.second > 0 && p.first >= p.second) break
                delay(600)
            }
            // Reached whether the download finished or stopped being known, so both cases refresh
            // the pending path.
            _pendingApk.value = updates.pendingApkPath()
        }
    }

    fun setAutoCheck(value: Boolean) { viewModelScope.launch { prefs.setAutoCheckUpdates(value) } }
    fun setAutoDownload(value: Boolean) { viewModelScope.launch { prefs.setAutoDownloadUpdates(value) } }
    fun setAutoInstall(value: Boolean) { viewModelScope.launch { prefs.setAutoInstallUpdates(value) } }
    fun setNodeIcon(key: String) { viewModelScope.launch { prefs.setNodeIcon(key) } }

    /** Clears the downloaded APK that is pending install. */
    fun forgetDownloadedApk() {
        viewModelScope.launch { updates.clearPendingApk(); _pendingApk.value = null }
    }
}
