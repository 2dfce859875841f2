/*
 * Looks up the JSON item at a grid index and shows it in CinemaCard, whose callback passes that
 * same item to onSelect.
 */
package com.ixbelix.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class MediaGridItem(
    private val items: List<JSONObject>,
    private val api: Api,
    private val onSelect: (JSONObject) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        CinemaCard(api, item) { onSelect(item) }
    }
}
