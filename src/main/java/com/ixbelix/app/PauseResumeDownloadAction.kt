/*
 * Toggles a download between paused and running by sending a stop reason for its request id to
 * OfflineService through Media3's DownloadService.
 */
package com.ixbelix.app

import android.content.Context
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadService

internal class PauseResumeDownloadAction(
    private val context: Context,
    private val download: Download
) : () -> Unit {

    override fun invoke() {
        // A stopped download is resumed (no stop reason); any other is stopped
        val reason = if (download.state == Download.STATE_STOPPED) Download.STOP_REASON_NONE else 1
        // The final false sends the command without asking for the service to run in the
        // foreground.
        DownloadService.sendSetStopReason(
            context,
            OfflineService::class.java,
            download.request.id,
            reason,
            false
        )
    }
}
