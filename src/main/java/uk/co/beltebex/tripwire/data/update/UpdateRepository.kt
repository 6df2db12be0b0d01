/*
 * Checks remote JSON manifests for an app package and node firmware, reports progress through two
 * StateFlows, and runs downloads through the system DownloadManager. Each enqueued download is
 * saved in a JSON map in AppPrefs, keyed by download id and holding kind, version, expected
 * SHA-256 and destination path. That map is the state shared by enqueue, onDownloadComplete and
 * reconcilePendingDownloads. On completion the record is removed and the file hashed. A mismatch
 * discards the file with a Failed status; a match stores its path in prefs and marks it Ready, so
 * later checks report Ready instead of Available.
 */
package uk.co.beltebex.tripwire.data.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import uk.co.beltebex.tripwire.data.local.AppPrefs

/**
 * The update engine. Checks the app and node firmware manifests over HTTPS and
 * fetches the assets through the system [DownloadManager], verifying each
 * download before it's offered for install (app) or cached (firmware).
 */
@Singleton
class UpdateRepository @Inject constructor(
    private val context: Context,
    private val prefs: AppPrefs,
    private val installer: Installer,
    private val notifier: UpdateNotifier,
) {
    /**
     * ignoreUnknownKeys lets manifests and the stored pending map carry fields the data classes
     * don't declare without decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Lazy, so the system service is looked up only on the first enqueue, progress query or
     * reconcile.
     */
    private val dm: DownloadManager by lazy {
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    private val _appStatus = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val appStatus: StateFlow<UpdateStatus> = _appStatus

    private val _firmwareStatus = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val firmwareStatus: StateFlow<UpdateStatus> = _firmwareStatus

    /**
     * These values are compared with the manifest's versionCode in checkApp; a manifest code of
     * 600 or lower counts as up to date.
     */
    val installedVersion: String get() = "0.6.0"
    val installedVersionCode: Int get() = 600

    /** Fetches the app manifest and resolves its status from the current installed version. */
    suspend fun checkApp(): AppManifest? {
        _appStatus.value = UpdateStatus.Checking
        // runCatching turns network, HTTP and JSON errors alike into a Failed status and a null
        // return; on success the status is set before the manifest is returned.
        return runCatching { fetch<AppManifest>("$BASE/version.json") }.onSuccess { m ->
            _appStatus.value = when {
                // Order matters: a code not above the installed one wins even if an APK is
                // pending, and Ready needs pendingMatches to have just confirmed the stored file
                // exists, which the !! relies on.
                m.versionCode <= installedVersionCode -> UpdateStatus.UpToDate(installedVersion)
                pendingMatches(m) -> UpdateStatus.Ready(m.version, pendingApkPath()!!)
                else -> UpdateStatus.Available(m.version, m.notes, m.sizeBytes)
            }
        }.onFailure { _appStatus.value = UpdateStatus.Failed(reason(it)) }.getOrNull()
    }

    suspend fun checkFirmware(): FirmwareManifest? {
        _firmwareStatus.value = UpdateStatus.Checking
        return runCatching { fetch<FirmwareManifest>("$BASE/firmware.json") }.onSuccess { m ->
            val cachedVersion = prefs.cachedFirmwareVersion.first()
            val cachedFile = prefs.cachedFirmware.first()
            // Firmware is compared by version string only: Ready needs the cached version to equal
            // the manifest's and the cached file to still be on disk, otherwise it is Available.
            _firmwareStatus.value = if (cachedVersion == m.version && cachedFile != null && File(cachedFile).exists()) {
                UpdateStatus.Ready(m.version, cachedFile)
            } else {
                UpdateStatus.Available(m.version, m.notes, m.sizeBytes)
            }
        }.onFailure { _firmwareStatus.value = UpdateStatus.Failed(reason(it)) }.getOrNull()
    }

    /**
     * Reified inline so the serializer for T is resolved at each call site; the blocking execute
     * runs on the IO dispatcher.
     */
    private suspend inline fun <reified T> fetch(url: String): T = withContext(Dispatchers.IO) {
        val resp = http.newCall(Request.Builder().url(url).get().build()).execute()
        // use closes the response on both paths; a non-2xx reply throws with its code, which
        // reason() then folds into the Failed message.
        resp.use {
            if (!it.isSuccessful) error("HTTP ${it.code}")
            json.decodeFromString<T>(it.body!!.string())
        }
    }

    // --- Downloads -----------------------------------------------------------

    fun downloadApp(manifest: AppManifest): Long {
        // A null fraction marks progress as indeterminate until noteProgress reports sizes.
        _appStatus.value = UpdateStatus.Downloading(manifest.version, null)
        return enqueue(
            url = manifest.url, fileName = "tripwire-${manifest.version}.apk",
            title = "Tripwire ${manifest.version}", description = "Downloading app update",
            kind = KIND_APP, version = manifest.version, sha256 = manifest.sha256,
        )
    }

    fun downloadFirmware(manifest: FirmwareManifest): Long {
        _firmwareStatus.value = UpdateStatus.Downloading(manifest.version, null)
        return enqueue(
            url = manifest.url, fileName = "tripwire-node-${manifest.version}.bin",
            title = "Tripwire node ${manifest.version}", description = "Downloading node firmware",
            kind = KIND_FIRMWARE, version = manifest.version, sha256 = manifest.sha256,
        )
    }

    /**
     * Returns the DownloadManager id, which callers pass to progressOf and which keys the record
     * read back by onDownloadComplete.
     */
    private fun enqueue(
        url: String, fileName: String, title: String, description: String,
        kind: String, version: String, sha256: String,
    ): Long {
        // Clear any stale file of the same name before enqueueing.
        val dir = File(context.getExternalFilesDir(null), DOWNLOAD_DIR).also { d ->
            d.mkdirs()
            File(d, fileName).delete()
        }
        // Download into the app-private external files dir.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .setDescription(description)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, DOWNLOAD_DIR, fileName)
            .setAllowedOverMetered(true) // allows cellular
            .setAllowedOverRoaming(false)
        val id = dm.enqueue(request)
        // The whole map is read, updated and written back, and the record is saved before the id
        // is returned, so every returned id has a matching record.
        runBlocking {
            val pending = readPending().toMutableMap()
            val path = File(dir, fileName).absolutePath
            // Keyed by the id as a string because the map is JSON-encoded with String keys; the
            // path matches where the DownloadManager was told to write.
            pending[id.toString()] = PendingDownload(kind, version, sha256, path)
            writePending(pending)
        }
        return id
    }

    /**
     * A missing or malformed stored value decodes to an empty map, so it reads as no pending
     * downloads rather than throwing.
     */
    private suspend fun readPending(): Map<String, PendingDownload> = runCatching {
        json.decodeFromString(
            MapSerializer(String.serializer(), PendingDownload.serializer()),
            prefs.pendingDownloads.first(),
        )
    }.getOrDefault(emptyMap())

    private suspend fun writePending(map: Map<String, PendingDownload>) {
        prefs.setPendingDownloads(
            json.encodeToString(MapSerializer(String.serializer(), PendingDownload.serializer()), map),
        )
    }

    /** Reads current progress for a download, or null if the DownloadManager has no row for it. */
    fun progressOf(id: Long): Pair<Long, Long>? {
        val cursor = dm.query(DownloadManager.Query().setFilterById(id))
        cursor.use {
            // No row means the id is unknown to the DownloadManager; total is -1 while the size is
            // still unknown, which noteProgress treats as indeterminate.
            if (!it.moveToFirst()) return null
            val done = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            return done to total
        }
    }

    fun noteProgress(kind: String, version: String, soFar: Long, total: Long) {
        // For example, soFar 512 and total 2048 give 0.25; a total of 0 or less gives null,
        // avoiding a division by zero.
        val state = UpdateStatus.Downloading(version, if (total > 0) soFar.toFloat() / total else null)
        // Any kind other than KIND_APP updates the firmware status.
        if (kind == KIND_APP) _appStatus.value = state else _firmwareStatus.value = state
    }

    /**
     * Handles a finished download: verifies the file against its manifest hash,
     * then either offers install (app) or caches the file (firmware).
     */
    suspend fun onDownloadComplete(id: Long) {
        val pending = readPending().toMutableMap()
        // The record is removed and saved before verification, so a repeated call for the same id
        // returns here and each record is handled once; ids with no record are ignored.
        val entry = pending.remove(id.toString()) ?: return
        writePending(pending)

        val file = File(entry.path)
        val ok = withContext(Dispatchers.IO) {
            // Case-insensitive so an uppercase hex hash in the manifest matches the lowercase
            // output of sha256.
            file.exists() && sha256(file).equals(entry.sha256, ignoreCase = true)
        }
        if (!ok) {
            // The file is deleted so a later check can't find it as a pending APK or cached
            // firmware.
            withContext(Dispatchers.IO) { file.delete() }
            val failed = UpdateStatus.Failed("Download failed verification and was discarded")
            if (entry.kind == KIND_APP) _appStatus.value = failed else _firmwareStatus.value = failed
            return
        }

        if (entry.kind == KIND_APP) {
            // Stored before Ready is published so pendingMatches and pendingApkPath find it on
            // later checks.
            prefs.setPendingApk(file.absolutePath, entry.version)
            _appStatus.value = UpdateStatus.Ready(entry.version, file.absolutePath)
            // Ready stays set whatever autoInstall does; the preference only decides whether an
            // install is attempted now.
            if (prefs.autoInstallUpdates.first()) autoInstall(entry.version, file)
        } else {
            prefs.setCachedFirmware(file.absolutePath, entry.version)
            _firmwareStatus.value = UpdateStatus.Ready(entry.version, file.absolutePath)
        }
    }

    /**
     * Auto-install path: launches the package installer only while the app is
     * in the foreground and installs are allowed; if the launch fails, or the
     * app isn't in the foreground, posts the tap-to-install notification instead.
     */
    private fun autoInstall(version: String, apk: File) {
        // STARTED or above means the process has a visible activity.
        val inForeground = ProcessLifecycleOwner.get().lifecycle.currentState
            .isAtLeast(Lifecycle.State.STARTED)
        if (inForeground && installer.canInstall()) {
            // A failed launch falls back to the notification; only the background post is wrapped,
            // so an exception from that path is swallowed.
            val started = runCatching { context.startActivity(installer.installIntent(apk)) }
            if (started.isFailure) notifier.notifyReadyToInstall(version, apk)
        } else {
            runCatching { notifier.notifyReadyToInstall(version, apk) }
        }
    }

    /**
     * Reconciles pending downloads: resumes completion handling for any that
     * succeeded, and drops entries that failed or that the DownloadManager no
     * longer knows about.
     */
    suspend fun reconcilePendingDownloads() {
        // Keys that don't parse as a Long are skipped and stay in the map.
        for (key in readPending().keys.mapNotNull { it.toLongOrNull() }) {
            val cursor = dm.query(DownloadManager.Query().setFilterById(key))
            // Defaulting to failed means a download the DownloadManager has no row for is dropped.
            var status = DownloadManager.STATUS_FAILED
            cursor.use {
                if (it.moveToFirst()) status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            }
            // Pending, running or paused downloads match no branch, and their records are kept for
            // a later pass.
            when (status) {
                // onDownloadComplete reads the map again itself, so it works on current prefs
                // rather than the key list iterated here.
                DownloadManager.STATUS_SUCCESSFUL -> onDownloadComplete(key)
                DownloadManager.STATUS_FAILED -> {
                    // Failed or unknown to the DownloadManager — drop the record.
                    val pending = readPending().toMutableMap()
                    pending.remove(key.toString())
                    writePending(pending)
                }
            }
        }
    }

    /**
     * A stored path whose file has gone yields null.
     */
    suspend fun pendingApkPath(): String? =
        prefs.pendingApk.first()?.takeIf { File(it).exists() }

    suspend fun cachedFirmwareFile(): File? =
        prefs.cachedFirmware.first()?.let { File(it) }?.takeIf { it.exists() }

    suspend fun clearPendingApk() {
        prefs.setPendingApk(null, null)
    }

    /**
     * Needs both the stored pending version to equal the manifest's and the file to still exist.
     */
    private suspend fun pendingMatches(m: AppManifest): Boolean =
        prefs.pendingApkVersion.first() == m.version && pendingApkPath() != null

    /**
     * Stored as values in the JSON map in prefs; kind holds KIND_APP or KIND_FIRMWARE.
     */
    @Serializable
    private data class PendingDownload(
        val kind: String, val version: String, val sha256: String, val path: String,
    )

    companion object {
        const val KIND_APP = "app"
        const val KIND_FIRMWARE = "firmware"
        /**
         * Used both to build the stored path in enqueue and as the DownloadManager destination
         * subdirectory, so the two point at the same file.
         */
        const val DOWNLOAD_DIR = "downloads"
        /** The update host (the system property tripwire.update_base overrides it). */
        val BASE: String get() = System.getProperty("tripwire.update_base") ?: "https://updates.example"
    }

    /** SHA-256 of [file], lowercase hex. Streams the file in chunks. */
    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a 64-character
        // string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Names only the host of BASE; a throwable with no message falls back to a fixed phrase, and
     * HTTP errors arrive here as "HTTP" plus the code.
     */
    private fun reason(t: Throwable): String =
        "Couldn't reach ${Uri.parse(BASE).host}: ${t.message ?: "no connection"}"
}
