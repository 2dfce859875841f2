/*
 * Draws one card of the offline downloads list. DownloadItem bundles the download list, Api,
 * Context and two shared MutableState holders, and the invoke extension is called once per list
 * index to render that entry. The card shows poster and title from the download's metadata, a
 * status line, a progress bar until the download completes, and a row of buttons chosen by
 * Download.state. Each click handler is an action object built inside remember, so it is reused
 * across recompositions until one of its keys changes.
 */
package com.ixbelix.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.offline.Download

// State captured by the row renderer of the downloads list.
internal class DownloadItem(
    val items: List<Download>,
    val api: Api,
    val context: Context,
    val messageState: MutableState<String>,
    val qualityState: MutableState<String>
)

/**
 * Lets a list row be drawn with call syntax; index must lie within items, because items[index]
 * throws otherwise.
 */
@Composable
internal operator fun DownloadItem.invoke(scope: LazyItemScope, index: Int) {
    val download = items[index]
    val meta = Offline.metadata(download)
    /**
     * Computed once and reused both to hide the progress bar and to decide whether the play button
     * appears.
     */
    val completed = download.state == Download.STATE_COMPLETED
    Column(
        Modifier.fillMaxWidth().background(panel, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            CinemaPoster(api, meta, Modifier.width(68.dp).aspectRatio(0.67f))
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(movieTitle(meta), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text(
                    "SEUS DOWNLOADS",
                    color = purple,
                    fontSize = 8.sp,
                    letterSpacing = 1.5.sp
                )
            }
        }
        // Completed, failed and stopped states get fixed text. Every other state shows truncated
        // percent and whole megabytes: 37.8% with 5,500,000 bytes gives "37% · 5 MB". An unknown
        // percent, which Media3 reports as a negative value, is clamped to 0%.
        Text(
            when (download.state) {
                Download.STATE_COMPLETED -> "Pronto para assistir offline"
                Download.STATE_FAILED -> "Falha no download · tente novamente"
                Download.STATE_STOPPED -> "Pausado"
                else -> "${download.percentDownloaded.coerceAtLeast(0f).toInt()}% · ${download.bytesDownloaded / 1_048_576} MB"
            },
            color = muted,
            fontSize = 12.sp
        )
        if (!completed) {
            // Keyed on download, so a new Download snapshot gets a new progress holder instead of
            // a stale one.
            val progress = remember(download) { DownloadProgress(download) }
            LinearProgressIndicator(progress, Modifier.fillMaxWidth())
        }
        // The three states are mutually exclusive, so at most one of play, retry or pause/resume
        // appears, always next to the delete button.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            if (completed) {
                // messageState is not a remember key, so the action keeps the holder it captured
                // when it was created.
                val onPlay = remember(api, context, download, meta) { OfflinePlayAction(api, context, download, meta, messageState) }
                Button(onClick = onPlay) { Text("ASSISTIR") }
            }
            if (download.state == Download.STATE_FAILED) {
                val onRetry = remember(context, download, meta) { RequeueDownloadAction(context, download, meta, qualityState) }
                TextButton(onClick = onRetry) { Text("TENTAR NOVAMENTE") }
            }
            if (!completed && download.state != Download.STATE_FAILED) {
                val onPauseResume = remember(context, download) { PauseResumeDownloadAction(context, download) }
                // A stopped download offers resume; any other unfinished, non-failed state offers
                // pause.
                TextButton(onClick = onPauseResume) { Text(if (download.state == Download.STATE_STOPPED) "RETOMAR" else "PAUSAR") }
            }
            val onRemove = remember(context, download) { RemoveDownloadAction(context, download) }
            TextButton(onClick = onRemove) { Text("EXCLUIR") }
        }
    }
}
