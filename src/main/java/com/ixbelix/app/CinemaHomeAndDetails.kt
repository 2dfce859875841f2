/*
 * Draws the cinema home screen's titled horizontal rows and the scrolling details page for one
 * entry. A home row shows its title and a chevron that reports a tab name through onTab, then one
 * HomeEntryItem per list index. The details page keeps the chosen season index in Compose state
 * tied to the entry's "key" and "id". It picks that season from the detail's "seasons" and hands
 * everything to cinemaDetailsContent to fill the LazyColumn.
 */
package com.ixbelix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun LazyItemScope.CinemaHomeItem(list: List<JSONObject>, api: Api, key: String, onOpen: (JSONObject) -> Unit, title: String, onTab: (String) -> Unit) {
    // The "continueWatching" row has no "see all" tab to open
    val canExpand = key != "continueWatching"
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Color(0xFFF0EDF8), fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp)
            // The chevron sends the tab from cinemaHomeTab, so any key other than movies, series
            // or myList opens "TV".
            if (canExpand) IconButton({ onTab(cinemaHomeTab(key)) }, modifier = Modifier.size(24.dp)) {
                CinemaIcon("chevron", "Ver todos: $title", Modifier.size(16.dp), muted)
            }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(list.size) { HomeEntryItem(list, it, api, key, onOpen) }
        }
    }
}

// Maps a home row key to the tab that lists all of its entries
private fun cinemaHomeTab(key: String) = when (key) {
    "movies" -> "Filmes"
    "series" -> "Séries"
    "myList" -> "Lista"
    else -> "TV"
}

@Composable
fun CinemaDetails(api: Api, item: JSONObject, detail: JSONObject?, onPlay: (JSONObject) -> Unit, onDownload: (JSONObject) -> Unit, onList: () -> Unit, onBack: () -> Unit) {
    val source = text(item, "key")
    val id = text(item, "id")
    // Because the state is keyed on source and id, opening a different entry resets the selection
    // to index 0.
    val season = remember(source, id) { mutableIntStateOf(0) }
    val seasons = detail?.items("seasons") ?: emptyList()
    // An index outside the list, such as 4 with three seasons, falls back to the first season.
    // With a null detail or no seasons, current is null.
    val current = seasons.getOrNull(cinemaDetailsSeasonIndex(season)) ?: seasons.firstOrNull()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        // Passing the state object rather than its int means any write to it recomposes this
        // screen and changes current.
        cinemaDetailsContent(seasons, current, api, item, onBack, onPlay, onList, onDownload, season)
    }
}

private fun cinemaDetailsSeasonIndex(season: MutableIntState) = season.intValue
