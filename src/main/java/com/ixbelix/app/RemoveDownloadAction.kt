/*
 * Callback that asks Offline to remove a download, identified by its request id.
 */
package com.ixbelix.app

import android.content.Context
import androidx.media3.exoplayer.offline.Download

internal class RemoveDownloadAction(
    private val context: Context,
    private val download: Download
) : () -> Unit {

    override fun invoke() {
        Offline.remove(context, download.request.id)
    }
}
