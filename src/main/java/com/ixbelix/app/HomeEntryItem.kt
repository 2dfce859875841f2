/*
 * Renders one home-row entry as a CinemaCard, casting items[index] to JSONObject, which throws for
 * any other item type.
 */
package com.ixbelix.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun LazyItemScope.HomeEntryItem(items: List<Any?>, index: Int, api: Api, key: String, onSelect: (JSONObject) -> Unit) {
    val entry = items[index] as JSONObject
    // A "live" row gets 156 dp cards, and any other key gets 112 dp.
    val cardWidth = if (key == "live") 156.dp else 112.dp
    // Keying remember on onSelect and entry keeps one SelectEntryAction until either changes.
    CinemaCard(api, entry, Modifier.width(cardWidth), remember(onSelect, entry) { SelectEntryAction(onSelect, entry) })
}
