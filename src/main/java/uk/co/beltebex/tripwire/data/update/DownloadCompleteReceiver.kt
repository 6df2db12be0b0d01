package uk.co.beltebex.tripwire.data.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.EntryPointAccessors
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Verifies and hands on each finished download (UpdateRepository.onDownloadComplete). */
class DownloadCompleteReceiver : BroadcastReceiver() {
    @Inject lateinit var updates: UpdateRepository

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (id < 0) return
        EntryPointAccessors.fromApplication(context, DownloadCompleteReceiver_GeneratedInjector::class.java)
            .injectDownloadCompleteReceiver(this)
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                updates.onDownloadComplete(id)
            } finally {
                pending.finish()
            }
        }
    }
}
