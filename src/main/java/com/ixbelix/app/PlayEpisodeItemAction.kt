/*
 * Binds one episode to onPlay, so invoking the action needs no arguments.
 */
package com.ixbelix.app

import org.json.JSONObject

internal class PlayEpisodeItemAction(private val onPlay: (JSONObject) -> Unit, private val episode: JSONObject) : () -> Unit {
    override fun invoke() = onPlay(episode)
}
