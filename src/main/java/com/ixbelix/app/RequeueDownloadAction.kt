/*
 * Restarts a download by removing it and queuing its metadata again at the currently selected
 * quality.
 */
package com.ixbelix.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.offline.Download
import org.json.JSONObject

internal class RequeueDownloadAction(
    private val context: Context,
    private val download: Download,
    private val meta: JSONObject,
    private val quality: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        Offline.remove(context, download.request.id)
        // quality is read when invoked, so a change made after this callback was built is used.
        Offline.queue(context, meta, quality.value)
    }
}
