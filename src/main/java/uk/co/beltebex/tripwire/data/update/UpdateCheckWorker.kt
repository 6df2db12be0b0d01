package uk.co.beltebex.tripwire.data.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import uk.co.beltebex.tripwire.data.local.AppPrefs

/**
 * Periodic background check for app and firmware updates; downloads what is
 * available when the user allows it. Registered with Hilt by UpdateCheckWorker_HiltModule.
 */
class UpdateCheckWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val updates: UpdateRepository,
    private val prefs: AppPrefs,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        if (!prefs.autoCheckUpdates.first()) return Result.success()
        val app = updates.checkApp()
        val firmware = updates.checkFirmware()
        if (app == null || firmware == null) return Result.retry()
        if (prefs.autoDownloadUpdates.first()) {
            if (updates.appStatus.value is UpdateStatus.Available) updates.downloadApp(app)
            if (updates.firmwareStatus.value is UpdateStatus.Available) updates.downloadFirmware(firmware)
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "update-check"

        /** Schedules the check every 12 hours on any network, keeping an existing schedule. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
