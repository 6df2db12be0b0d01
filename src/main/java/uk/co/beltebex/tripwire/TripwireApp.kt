/*
 * Configures WorkManager to build workers through Hilt's factory so they receive injected
 * dependencies, and at start-up creates the update notification channel, then schedules the update
 * check worker.
 */
package uk.co.beltebex.tripwire

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import uk.co.beltebex.tripwire.data.update.UpdateCheckWorker
import uk.co.beltebex.tripwire.data.update.UpdateNotifier

@HiltAndroidApp(Application::class)
class TripwireApp : Hilt_TripwireApp(), Configuration.Provider {
    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var updateNotifier: UpdateNotifier

    /**
     * Hilt injects workerFactory during super.onCreate, so WorkManager must not be initialised
     * before then.
     */
    override val workManagerConfiguration: Configuration
        get() =
            Configuration
                .Builder()
                .setWorkerFactory(workerFactory)
                .build()

    override fun onCreate() {
        super.onCreate()
        updateNotifier.ensureChannel()
        UpdateCheckWorker.schedule(this)
    }
}
