/*
 * Toggles an item on the server watchlist like WatchlistToggleAction, but ignores the response and
 * leaves any selection alone.
 */
package com.ixbelix.app

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

internal class WatchlistToggleSimpleAction(
    private val item: JSONObject,
    private val api: Api,
    private val version: MutableIntState
) {

    suspend operator fun invoke() {
        val type = if (text(item, "type") == "series") "series" else "movie"
        val key = if (type == "series") text(item, "key") else text(item, "id")
        val body = JSONObject().put("type", type).put("key", key)
        api.request("/api/ps3/watchlist/toggle", body)
        // The counter changes only after the request returns normally; an exception skips it.
        version.intValue += 1
    }
}
