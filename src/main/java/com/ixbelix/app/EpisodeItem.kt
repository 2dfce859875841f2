/*
 * Renders one episode entry of a lazy list from the JSON episode at a given index. The class holds
 * the episode list, the play and download callbacks and the Api used by the poster, and invoke is
 * called once per list position. Each entry shows a thumbnail, title and watch status, a download
 * button, an optional progress bar and an optional overview. The thumbnail and the text column
 * both pass the same episode object to onPlay, and the button passes it to onDownload.
 */
package com.ixbelix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

internal class EpisodeItem(
    private val items: List<JSONObject>,
    private val onPlay: (JSONObject) -> Unit,
    private val onDownload: (JSONObject) -> Unit,
    private val api: Api
) {
    @Composable
    internal operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // At 124dp wide and a 1.70 ratio the thumbnail is about 73dp tall, and the clip
                // rounds both the poster and its tap area.
                Box(Modifier.width(124.dp).aspectRatio(1.70f).clip(RoundedCornerShape(6.dp)).clickable { onPlay(episode) }) {
                    CinemaPoster(api, episode, Modifier.fillMaxSize(), true)
                    // Declared after the poster, so this dimmed circle with the play icon is drawn
                    // on top of it, centred.
                    Box(Modifier.align(Alignment.Center).size(30.dp).background(ink.copy(alpha = .60f), CircleShape), contentAlignment = Alignment.Center) {
                        CinemaIcon("play", modifier = Modifier.size(15.dp))
                    }
                }
                Column(modifier = Modifier.weight(1f).clickable { onPlay(episode) }, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // optInt yields 0 when "episode" is absent, so the title then begins with
                    // "0.".
                    Text("${episode.optInt("episode")}. ${movieTitle(episode)}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // A completed flag wins over the percentage; otherwise progressPercent 45
                    // reads "45% assistido".
                    Text(if (episode.optBoolean("completed")) "Assistido" else "${episode.optInt("progressPercent")}% assistido", color = muted, fontSize = 10.sp)
                }
                if (api.downloadFor(text(episode, "id")) == null) IconButton(onClick = { onDownload(episode) }, modifier = Modifier.size(32.dp)) { DownloadIcon(episode) }
            }
            // The bar appears only for positive progress, and 45 maps to 0.45f. The empty
            // drawStopIndicator draws no end marker.
            if (episode.optInt("progressPercent") > 0) {
                LinearProgressIndicator(progress = { episode.optInt("progressPercent") / 100f }, modifier = Modifier.fillMaxWidth().height(2.dp), color = purple, drawStopIndicator = {})
            }
            val overview = episode.text("overview")
            // A non-empty overview is cut to two lines with an ellipsis.
            if (overview.isNotEmpty()) Text(overview, color = muted, fontSize = 11.sp, lineHeight = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
