/*
 * Fetches one series' detail by its key and stores it in the detail state; nothing here catches
 * errors, so they reach the caller.
 */
package com.ixbelix.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LoadSeriesDetailAction(
    private val api: Api,
    private val item: JSONObject,
    private val detail: MutableState<JSONObject?>
) {

    suspend operator fun invoke() {
        val key = text(item, "key")
        // The key is encoded before it is appended to the path.
        val data = api.request("/api/ps3/series/" + encode(key))
        detail.value = data
    }
}
