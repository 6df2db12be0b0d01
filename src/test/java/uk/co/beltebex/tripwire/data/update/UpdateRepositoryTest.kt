/*
 * Exercises UpdateRepository against a StubUpdateServer and StubDownloads, with the real AppPrefs,
 * Installer and UpdateNotifier. The first test shows how the app and firmware statuses depend on
 * the manifests and on the files recorded in AppPrefs: Available, UpToDate, Ready, or Failed when
 * the server is gone. The second test starts real downloads, waits for DownloadManager to finish
 * them, and checks that reconcilePendingDownloads completes the successful one. It also checks
 * that the failed download and an unknown entry are removed from the pending-downloads record.
 */
package uk.co.beltebex.tripwire.data.update

import android.app.DownloadManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.tripwire.TripwireApp
import uk.co.beltebex.tripwire.data.local.AppPrefs
import uk.co.beltebex.tripwire.stubs.StubDownloads
import uk.co.beltebex.tripwire.stubs.StubUpdateServer

@RunWith(AndroidJUnit4::class)
class UpdateRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<TripwireApp>()
    private val server = StubUpdateServer().apply { start() }
    private val downloads = StubDownloads(app)
    private val prefs = AppPrefs(app)
    private val installer = Installer(app)
    /**
     * The notifier is given the same Installer instance that the repository uses.
     */
    private val updates = UpdateRepository(app, prefs, installer, UpdateNotifier(app, installer))

    @After
    fun stop() {
        downloads.stop()
        server.stop()
    }

    @Test
    fun statusFollowsTheManifestsAndWhatIsAlreadyDownloaded() = runBlocking {
        updates.checkApp()
        val offered = updates.appStatus.value as UpdateStatus.Available
        // The size offered matches the length of the APK the server serves.
        assertEquals("0.7.0" to server.apkBytes().size.toLong(), offered.version to offered.sizeBytes)
        // With the offered version code equal to the installed build, the status is UpToDate and
        // names the installed version, 0.6.0.
        server.appVersionCode = 600 // the build already installed
        updates.checkApp()
        assertEquals(UpdateStatus.UpToDate("0.6.0"), updates.appStatus.value)

        server.appVersionCode = 700
        val apk = File(app.filesDir, "tripwire-0.7.0.apk").apply { writeText("apk") }
        prefs.setPendingApk(apk.path, "0.7.0")
        updates.checkApp()
        // A pending APK for the offered version whose file exists turns Available into Ready with
        // that path.
        assertEquals(UpdateStatus.Ready("0.7.0", apk.path), updates.appStatus.value)
        apk.delete() // the file has gone: offered again
        updates.checkApp()
        assertTrue(updates.appStatus.value is UpdateStatus.Available)

        val image = File(app.filesDir, "node.bin").apply { writeText("image") }
        // A cached image at the offered firmware version makes the firmware status Ready.
        prefs.setCachedFirmware(image.path, "1.3.0")
        updates.checkFirmware()
        assertEquals(UpdateStatus.Ready("1.3.0", image.path), updates.firmwareStatus.value)
        prefs.setCachedFirmware(image.path, "1.2.0") // an older build cached
        updates.checkFirmware()
        assertTrue(updates.firmwareStatus.value is UpdateStatus.Available)

        server.stop()
        updates.checkApp()
        val failed = (updates.appStatus.value as UpdateStatus.Failed).message
        assertTrue(failed, failed.startsWith("Couldn't reach 127.0.0.1: "))
    }

    @Test
    fun reconcileFinishesSucceededDownloadsAndDropsTheRest() = runBlocking {
        // The stub download service must be running for the queued downloads to complete at all.
        downloads.start()
        val app7 = updates.checkApp()!!
        val done = updates.downloadApp(app7)
        // Pointing the firmware download at a path the server doesn't have makes it end as
        // STATUS_FAILED.
        val lost = updates.downloadFirmware(updates.checkFirmware()!!.copy(url = "${server.base}/missing.bin"))
        // the broadcasts are never handled here (the main looper is not run): only reconcile can finish them
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java)!!)
        val finished = setOf(DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_FAILED)
        // Polls the shadow DownloadManager every 10 ms until both requests reach a final status.
        while (listOf(done, lost).any { shadowOf(manager.getRequest(it)).status !in finished }) Thread.sleep(10)
        val unknown = """"99":{"kind":"app","version":"0.5.0","sha256":"00","path":"/nowhere"}"""
        // Drops the closing brace of the pending-downloads JSON and appends id 99, which
        // DownloadManager never issued. This only forms valid JSON when the map already holds an
        // entry, and here the two downloads above provide them.
        prefs.setPendingDownloads(prefs.pendingDownloads.first().dropLast(1) + ",$unknown}")

        // The succeeded APK is moved into place and marked Ready, and every entry, including the
        // failed one and the unknown 99, is removed, which leaves "{}".
        updates.reconcilePendingDownloads()
        val apk = File(app.getExternalFilesDir(null), "downloads/tripwire-0.7.0.apk")
        assertEquals(UpdateStatus.Ready("0.7.0", apk.path), updates.appStatus.value)
        assertEquals("{}", prefs.pendingDownloads.first())
    }
}
