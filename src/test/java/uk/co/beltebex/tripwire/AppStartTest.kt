/*
 * Checks what an app start leaves in place under the shared harness: the update notification
 * channel, one enqueued unique update-check job, a process lifecycle of at least STARTED, and four
 * tabs that show their empty states. The Settings tab waits until both stub update offers appear.
 */
package uk.co.beltebex.tripwire

import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.tripwire.data.update.UpdateNotifier

@RunWith(AndroidJUnit4::class)
class AppStartTest : AppHarness() {
    @Test
    fun startsWithItsChannelItsScheduleAndFourTabs() {
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(notifications.getNotificationChannel(UpdateNotifier.CHANNEL_ID))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("update-check").get()
        // single() fails unless exactly one job is under that unique name.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertTrue(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))

        assertTrue(shows("Long-press the map"))
        openTab("Device")
        assertTrue(shows("Not connected"))
        openTab("Log")
        assertTrue(shows("No events yet"))
        openTab("Settings")
        // Both versions come from the stub update server; until runs the looper until both offers
        // show.
        until("the update check") { shows("Version 0.7.0 available") && shows("Version 1.3.0 available") }
        openTab("Map")
        assertTrue(shows("Long-press the map"))
    }
}
