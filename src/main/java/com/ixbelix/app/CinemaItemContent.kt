/*
 * Draws the entry at a list index as a 112 dp wide card. Its click action is built from that entry
 * and the selection, detail, busy and message states passed in by the caller.
 */
package com.ixbelix.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope

internal class CinemaItemContent(
    private val items: List<JSONObject>,
    private val api: Api,
    private val scope: CoroutineScope,
    private val selected: MutableState<JSONObject?>,
    private val detail: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // List.get throws for an index outside items, so callers must pass an index within its
        // bounds.
        val item = items[index]
        // Only scope, api and item are keys, so the action is rebuilt when one of them changes.
        // Passing new MutableState holders keeps the old action.
        val onClick = remember(scope, api, item) {
            OpenEntryAction(item, selected, detail, api, scope, busy, message)
        }
        CinemaCard(api, item, Modifier.width(112.dp), onClick)
    }
}
