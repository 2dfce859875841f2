/*
 * Builds the lazy-list rows of a title's details screen: a hero poster with a back button and the
 * title, then a block of metadata and actions, and for series a row of season chips followed by
 * the episodes of one season. Fields are read from JSON objects through the text and items
 * helpers, and every click goes out through the caller's callbacks. The selected season index
 * lives in a MutableIntState the caller owns. Chips read it, but the episode rows come from the
 * separate season parameter, so the caller must keep the two aligned. The "type" field decides
 * which controls appear.
 */
package com.ixbelix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal fun LazyListScope.cinemaDetailsContent(list: List<JSONObject>, season: JSONObject?, api: Api, movie: JSONObject, onBack: () -> Unit, onPlay: (JSONObject) -> Unit, onToggleWatchlist: () -> Unit, onDownload: (JSONObject) -> Unit, selectedSeason: MutableIntState) {
  // Only a "series" title uses list as its seasons; for films and live titles it is ignored, which
  // hides the episode section and makes the play button play the title itself.
  val seasons = if (text(movie, "type") == "series") list else emptyList()
    // A 1.25 aspect ratio makes the hero shorter than it is wide: a 400dp-wide screen gives a
    // 320dp-tall box.
    item { Box(Modifier.fillMaxWidth().aspectRatio(1.25f)) {
      CinemaPoster(api, movie, Modifier.fillMaxSize(), true)
      // Painted over the poster, this gradient runs from transparent at the top to solid ink at
      // the bottom, so the white title placed bottom-left sits on a dark area.
      Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, ink.copy(alpha = .15f), ink))))
      IconButton(onBack, Modifier.padding(14.dp).background(ink.copy(alpha = .7f), CircleShape), content = CinemaUiComposableSingletons.backToCatalogueIcon)
      Text(movieTitle(movie), Modifier.align(Alignment.BottomStart).padding(20.dp), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = (-.6).sp, lineHeight = 34.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
    } }
    item { Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        text(movie, "year").takeIf { it.isNotEmpty() }?.let { Text(it, color = muted, fontSize = 12.sp) }
        // "series" shows SÉRIE, "live" shows AO VIVO, and any other value, including a missing
        // type, falls through to FILME.
        Text(if (text(movie, "type") == "series") "SÉRIE" else if (text(movie, "type") == "live") "AO VIVO" else "FILME", color = purple, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        // optDouble yields NaN for a missing rating, and NaN > 0 is false, so no star appears; a
        // rating of 4.26 is shown rounded as ★ 4.3.
        if (movie.optDouble("rating") > 0) Text("★ %.1f".format(movie.optDouble("rating")), color = Color(0xFFE2D4A9), fontSize = 11.sp)
      }
      // A series resumes the saved episode, else the first unfinished one, else the first episode.
      Button({
        if (text(movie, "type") == "series") {
          // Episodes from every season are flattened in season order, not just the selected one,
          // so resuming can start an episode in another season.
          val episodes = seasons.flatMap { items(it, "episodes") }
          (episodes.firstOrNull { text(it, "id") == text(movie, "resumeMediaId") } ?: episodes.firstOrNull { !it.optBoolean("completed") } ?: episodes.firstOrNull())?.let(onPlay)
        } else onPlay(movie)
      }, Modifier.fillMaxWidth().height(48.dp), enabled = text(movie, "type") != "series" || seasons.any { items(it, "episodes").isNotEmpty() }, shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.buttonColors(Color.White, ink)) {
        CinemaIcon("play", null, Modifier.size(15.dp), ink)
        Text("  Assistir agora", fontWeight = FontWeight.Bold, fontSize = 13.sp)
      }
      // Live titles get no watchlist or download actions.
      if (text(movie, "type") != "live") Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(28.dp)) {
        Column(Modifier.clickable(onClick = onToggleWatchlist).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
          CinemaIcon(if (movie.optBoolean("inWatchlist")) "check" else "plus"); Text(if (movie.optBoolean("inWatchlist")) "Na minha lista" else "Minha lista", color = muted, fontSize = 10.sp)
        }
        // Download is offered only for non-series titles and passes the whole title; for a series,
        // onDownload is handed to the episode rows instead.
        if (text(movie, "type") != "series") Column(Modifier.clickable { onDownload(movie) }.padding(vertical = 8.dp).semantics { contentDescription = "Baixar para assistir offline" }, verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
          CinemaIcon("download"); Text("Baixar", color = muted, fontSize = 10.sp)
        }
      }
      // ifBlank also treats a whitespace-only overview as missing and shows the fallback text.
      Text(text(movie, "overview").ifBlank { "Sinopse indisponível para este título." }, color = Color(0xFFB9B6C6), fontSize = 13.sp, lineHeight = 21.sp)
      text(movie, "category").takeIf { it.isNotEmpty() }?.let { Text(it, color = Color(0xFF7F7B91), fontSize = 11.sp) }
    } }
    if (seasons.isNotEmpty()) {
      item { Column(Modifier.padding(top = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Episódios", Modifier.padding(horizontal = 20.dp), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Chip i is shown as selected when the shared index equals i; a tap goes through
        // cinemaDetailsSelect rather than writing the state here.
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(seasons.size) { index ->
          FilterChip(selectedSeason.intValue == index, { cinemaDetailsSelect(index, selectedSeason) }, { Text(text(seasons[index], "title"), fontSize = 11.sp) }, shape = RoundedCornerShape(6.dp), colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color(0xFF363044), selectedLabelColor = Color.White))
        } }
      } }
      // season is the selected one, so its episodes are the ones listed. A null season leaves
      // only the chips shown.
      val visibleEpisodes = season?.let { items(it, "episodes") }.orEmpty()
      // EpisodeItem gets the whole visible list, and its result is invoked with the item scope and
      // the row index, so each row receives the full list plus its own position.
      items(visibleEpisodes.size) { EpisodeItem(visibleEpisodes, onPlay, onDownload, api)(this, it) }
    }
}
