/*
 * Runs UpdateCheckWorker directly, built by the app's own worker factory, to check how the
 * auto-check and auto-download switches in AppPrefs gate its work against the harness's update
 * server. With checking off, the worker succeeds without making any request. With checking on, it
 * fetches both manifests. With downloading also on, it queues downloads through DownloadManager,
 * and a failed check returns retry. The second test lets those downloads finish and checks that
 * AppPrefs records them and that a notification is posted.
 */
package uk.co.beltebex.tripwire.data.update

import android.app.DownloadManager
import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.tripwire.AppHarness
import uk.co.beltebex.tripwire.data.local.AppPrefs

@RunWith(AndroidJUnit4::class)
class BackgroundUpdateTest : AppHarness() {
    /**
     * A getter, so each use builds a new AppPrefs over the harness's app.
     */
    private val prefs get() = AppPrefs(app)
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java)!!)

    private fun runWorker(): ListenableWorker.Result = runBlocking {
        // The app's workerFactory supplies the worker's dependencies, and doWork runs to
        // completion on the test thread.
        TestListenableWorkerBuilder<UpdateCheckWorker>(app).setWorkerFactory(app.workerFactory).build().doWork()
    }

    @Test
    fun workerChecksAndDownloadsPerTheSwitches() {
        runBlocking { prefs.setAutoCheckUpdates(false) }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(server.requests.isEmpty())

        runBlocking { prefs.setAutoCheckUpdates(true); prefs.setAutoDownloadUpdates(false) }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // Exactly the two manifests are fetched, app first and then firmware.
        assertEquals(listOf("/version.json", "/firmware.json"), server.requests)
        assertEquals(0, downloads.requestCount)

        runBlocking { prefs.setAutoDownloadUpdates(true) }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(2, downloads.requestCount)

        server.stop() // a failed check is tried again later
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }

    @Test
    fun finishedDownloadIsVerifiedCachedAndNotified() {
        // Package installs are not allowed, so the worker cannot start an installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        runWorker() // checks and downloads both
        // Both downloads count as handled only once AppPrefs holds the APK version 0.7.0 and the
        // firmware version 1.3.0.
        until("both downloads handled") {
            runBlocking { prefs.pendingApkVersion.first() == "0.7.0" && prefs.cachedFirmwareVersion.first() == "1.3.0" }
        }
        // in the foreground but not allowed to install: the tap-to-install notification instead
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
        assertEquals("Tripwire 0.7.0 is ready", shadowOf(posted.single()).contentTitle)
        // No activity was started, so no install screen was opened.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
