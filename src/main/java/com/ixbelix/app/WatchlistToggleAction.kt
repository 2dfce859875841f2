/*
 * Toggles an item on the server watchlist, then replaces the selected item with a copy carrying
 * the returned flag and bumps a version counter.
 */
package com.ixbelix.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class WatchlistToggleAction(
    private val item: JSONObject,
    private val api: Api,
    private val selected: MutableState<JSONObject?>,
    private val version: MutableIntState
) {

    suspend operator fun invoke() {
        // Any type other than "series", including a missing one, is sent as a movie keyed by id.
        val type = if (text(item, "type") == "series") "series" else "movie"
        val key = if (type == "series") text(item, "key") else text(item, "id")
        val body = JSONObject().put("type", type).put("key", key)
        val data = api.request("/api/ps3/watchlist/toggle", body)
        // Copying through toString leaves item unchanged; a missing flag reads as false.
        selected.value = JSONObject(item.toString()).put("inWatchlist", data.optBoolean("inWatchlist"))
        // Reached only if the request did not throw.
        version.intValue += 1
    }
}
