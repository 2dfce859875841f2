/*
 * Runs the Media3 download service. It shows a progress notification with id 4001 on the
 * "ixbelix_downloads" channel, refreshed every 1000 ms, and gets its manager from Offline.
 */
package com.ixbelix.app

import android.app.Notification
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler

class OfflineService : DownloadService(4001, 1000, "ixbelix_downloads", R.string.download_channel, 0) {
  /**
   * Calling `init` here lets the service work even if it starts before any other code has set
   * Offline up.
   */
  override fun getDownloadManager(): DownloadManager { Offline.init(this); return Offline.manager }
  /**
   * With no scheduler, the system won't restart the service when the network returns.
   */
  override fun getScheduler(): Scheduler? = null
  override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
    DownloadNotificationHelper(this, "ixbelix_downloads").buildProgressNotification(this, R.drawable.ic_download, null, "Seus filmes e episódios estão sendo baixados", downloads, notMetRequirements)
}
