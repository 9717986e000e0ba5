/*
 * Runs the app's media downloads as a Media3 foreground service. The base class is given
 * notification ID 1001, the default update interval and the app's download channel. It takes its
 * DownloadManager from SelnorioApp and keeps asking getForegroundNotification for a notification
 * that counts the running and queued downloads.
 */
package id.selnorio.app.download

import android.app.Notification
import androidx.core.app.NotificationCompat
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import id.selnorio.app.SelnorioApp
import id.selnorio.app.R

/**
 * The Media3 [DownloadService] that runs the app's downloads as a foreground
 * service and shows their progress in an ongoing notification.
 */
class SelnorioDownloadService : DownloadService(
    FOREGROUND_NOTIFICATION_ID,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    SelnorioApp.DOWNLOAD_CHANNEL_ID,
    R.string.download_channel_name,
    R.string.download_channel_description,
) {
    companion object {
        /**
         * Passed to the superclass as the ID of the ongoing foreground notification that the base
         * class posts and updates.
         */
        const val FOREGROUND_NOTIFICATION_ID = 1001
    }

    override fun getDownloadManager(): DownloadManager {
        return SelnorioApp.downloadManager(this)
    }

    override fun getScheduler(): Scheduler? {
        // No constraint-based scheduling.
        return null
    }

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification {
        // Texts chosen by the counts: two downloading and three queued gives "Mengunduh 2 video •
        // 3 antre", none downloading and three queued gives "3 video dalam antrean", and neither
        // falls back to the string resource.
        val active = downloads.count { it.state == Download.STATE_DOWNLOADING }
        val queued = downloads.count { it.state == Download.STATE_QUEUED }
        val text = when {
            active > 0 -> "Mengunduh $active video" +
                if (queued > 0) " • $queued antre" else ""
            queued > 0 -> "$queued video dalam antrean"
            else -> getString(R.string.download_notification_text)
        }
        // Only-alert-once stops each periodic rebuild from sounding or vibrating again.
        return NotificationCompat.Builder(this, SelnorioApp.DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }
}
