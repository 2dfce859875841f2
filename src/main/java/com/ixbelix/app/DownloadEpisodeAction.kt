package com.ixbelix.app

import org.json.JSONObject

/**
 * Binds one episode JSONObject to onDownload, so invoking the action needs no arguments.
 */
internal class DownloadEpisodeAction(private val onDownload: (JSONObject) -> Unit, private val episode: JSONObject) : () -> Unit {
    override fun invoke() = onDownload(episode)
}
