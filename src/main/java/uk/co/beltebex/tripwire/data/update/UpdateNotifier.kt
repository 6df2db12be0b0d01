package uk.co.beltebex.tripwire.data.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import java.io.File
import javax.inject.Inject

/** The "update ready to install" notification. */
class UpdateNotifier @Inject constructor(
    private val context: Context,
    private val installer: Installer,
) {
    private val manager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun ensureChannel() {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Posts a notification that opens the installer for [apk] when tapped. */
    fun notifyReadyToInstall(version: String, apk: File) {
        val tap = PendingIntent.getActivity(
            context, 0, installer.installIntent(apk),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Tripwire $version is ready")
            .setContentText("Tap to install the update.")
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val CHANNEL_ID = "updates"
        private const val NOTIFICATION_ID = 1
    }
}
