/*
 * Starts offline playback of a downloaded item in PlayerActivity, but only when the API reports
 * that offline use is allowed.
 */
package com.ixbelix.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.offline.Download
import org.json.JSONObject

internal class OfflinePlayAction(
    private val api: Api,
    private val context: Context,
    private val download: Download,
    private val meta: JSONObject,
    private val message: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        // When refused, only the message state changes and no activity starts.
        if (!api.offlineAllowed()) {
            message.value = "Sua licença venceu ou precisa ser validada. Conecte-se e entre novamente."
            return
        }
        // The player gets the download's request id under "offline" and a title built from meta.
        context.startActivity(
            Intent(context, PlayerActivity::class.java)
                .putExtra("offline", download.request.id)
                .putExtra("title", movieTitle(meta))
        )
    }
}
