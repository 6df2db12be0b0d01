/*
 * Tests the Settings screen and SettingsViewModel against the harness's update server. The first
 * test downloads the 0.7.0 APK and checks its bytes. It then goes through Install, which first
 * opens the unknown-sources permission screen and, once installs are allowed, starts the package
 * installer, and finally forgets the APK. The second test shows that a download which fails
 * verification is reported and deleted. The third test checks that the switch and node-icon
 * choices are stored in AppPrefs and read by the map.
 */
package uk.co.beltebex.tripwire.ui.settings

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.tripwire.AppHarness
import uk.co.beltebex.tripwire.data.local.AppPrefs
import uk.co.beltebex.tripwire.data.update.UpdateStatus
import uk.co.beltebex.tripwire.ui.map.MapViewModel

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest : AppHarness() {
    @Test
    fun appUpdateDownloadedVerifiedAndOfferedForInstall() {
        openTab("Settings")
        until("the update offered") { shows("Version 0.7.0 available") }
        // The first Download button on the tab is the one used here.
        compose.onAllNodesWithText("Download")[0].performClick()
        until("the update downloaded") { shows("Version 0.7.0 downloaded") }
        val apk = File(app.getExternalFilesDir(null), "downloads/tripwire-0.7.0.apk")
        // The downloaded file holds exactly the APK bytes that the server served.
        assertArrayEquals(server.apkBytes(), apk.readBytes())

        // The first tap opens the unknown-sources settings screen instead of an installer.
        compose.onNodeWithText("Install").performClick() // installs not allowed yet: the permission screen
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Install").performClick()
        // Once installs are allowed, the same button starts an ACTION_VIEW intent with the APK's
        // MIME type.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)

        val settings = viewModel<SettingsViewModel>() // a later visit offers to forget the APK
        until("the APK pending, and checked again") {
            settings.pendingApk.value == apk.path && settings.appStatus.value is UpdateStatus.Ready
        }
        settings.forgetDownloadedApk()
        // Forgetting clears the path both in the view model and in AppPrefs.
        until("the APK forgotten") { settings.pendingApk.value == null }
        assertNull(runBlocking { AppPrefs(app).pendingApk.first() })
    }

    @Test
    fun corruptDownloadIsRefused() {
        val settings = viewModel<SettingsViewModel>()
        until("the update offered") { settings.appStatus.value is UpdateStatus.Available }
        // After this the served files no longer match what the manifest declares, so the download
        // fails verification.
        server.corruptAssets()
        settings.downloadApp()
        until("the download checked") { settings.appStatus.value is UpdateStatus.Failed }
        assertEquals(UpdateStatus.Failed("Download failed verification and was discarded"), settings.appStatus.value)
        // The rejected file is removed from the downloads folder.
        assertFalse(File(app.getExternalFilesDir(null), "downloads/tripwire-0.7.0.apk").exists())
    }

    @Test
    fun switchesAndNodeIconAreKept() {
        openTab("Settings")
        compose.onNodeWithText("Download updates automatically").performClick()
        compose.onNodeWithText("Van").performClick()
        val prefs = AppPrefs(app)
        until("the choices stored") { runBlocking { !prefs.autoDownloadUpdates.first() && prefs.nodeIcon.first() == "van" } }
        assertEquals(true, runBlocking { prefs.autoCheckUpdates.first() && prefs.autoInstallUpdates.first() })
        val map = viewModel<MapViewModel>()
        watch(map.nodeIcon)
        // The map view model reads the same stored icon choice that the Settings tab wrote.
        until("the map's node icon") { map.nodeIcon.value == "van" }
    }
}
