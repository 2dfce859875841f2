/*
 * Draws a filter chip for one list index from the JSON item at that index. The chip is selected
 * when the shared genre state equals the item's id text.
 */
package com.ixbelix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class GenreChipContent(
    private val items: List<Any?>,
    private val genre: MutableState<String?>,
    private val page: MutableIntState,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a JSONObject, or this cast throws.
        val item = items[index] as JSONObject
        val selected = genre.value == text(item, "id")
        // The click handler is remembered per item, so recomposition reuses it.
        FilterChip(
            selected = selected,
            onClick = remember(item) { GenreChipAction(item, genre, page) },
            label = { GenreChipLabel(item) },
        )
    }
}
