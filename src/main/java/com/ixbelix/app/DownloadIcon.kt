/*
 * Shows a 20 dp "download" CinemaIcon described as "Baixar" plus movieTitle of the episode, with
 * muted as its last argument.
 */
package com.ixbelix.app

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun DownloadIcon(episode: JSONObject) {
    CinemaIcon(
        "download",
        "Baixar ${movieTitle(episode)}",
        Modifier.size(20.dp),
        muted
    )
}
