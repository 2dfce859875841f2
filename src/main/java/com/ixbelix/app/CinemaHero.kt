/*
 * Draws a 370dp featured banner for one catalog item read from a JSONObject. A poster fills the
 * box and a gradient darkens it toward the bottom. A small label sits at the top left. The title,
 * a meta line, an optional synopsis and two buttons stack at the bottom left. Fields are read from
 * item on each composition, and the buttons only forward clicks to onPlay and onDetails.
 */
package com.ixbelix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun CinemaHero(api: Api, item: JSONObject, onPlay: () -> Unit, onDetails: () -> Unit, onList: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(370.dp)) {
        CinemaPoster(api, item, Modifier.fillMaxSize(), true)
        // Declared after the poster so it paints over it. The four evenly spaced stops run from
        // faint black through transparent to a dark tone and then ink, so the lower text stays
        // readable on any image.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = .05f), Color.Transparent, Color(0xFF080A12).copy(alpha = .9f), ink))))
        // Modifier order matters here. The first 18dp padding offsets the badge from the corner,
        // then the background is drawn, then the inner padding spaces the dot and label from the
        // rounded edge.
        Row(
            Modifier.align(Alignment.TopStart).padding(18.dp)
                .background(Color.Black.copy(alpha = .45f), RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(5.dp).background(purple, CircleShape))
            Spacer(Modifier.width(6.dp))
            Text("EM DESTAQUE", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp, lineHeight = 12.sp)
        }
        // Anchored to the bottom, with a 12dp gap between each child that is present.
        Column(Modifier.align(Alignment.BottomStart).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                movieTitle(item),
                color = Color.White,
                fontSize = 32.sp,
                lineHeight = 35.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = (-1).sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Up to three genres follow the year and the kind of title
            val genres = item.optJSONArray("genres")?.let { array -> (0 until minOf(3, array.length())).map { array.optString(it) } }.orEmpty()
            // Example: year "2021", type "series" and genres ["Drama", "Crime"] give "2021  ·
            // Série  ·  Drama  ·  Crime". Any type other than "series" shows "Filme". Blank
            // entries, such as a missing year, are dropped before joining, so no empty separators
            // appear.
            Text((listOf(text(item, "year"), if (text(item, "type") == "series") "Série" else "Filme") + genres).filter { it.isNotBlank() }.joinToString("  ·  "), color = Color(0xFFD1CADC), fontSize = 10.sp, lineHeight = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Skipping the Text when the synopsis is blank also drops its 12dp gap from the
            // column.
            if (text(item, "overview").isNotBlank()) {
                Text(
                    text(item, "overview"),
                    color = Color(0xFFBABABA),
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Both buttons use weight 1f, so they split the row width equally after the 10dp gap.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // buttonColors takes container then content colour positionally, so this is a
                // white button with ink text.
                Button(
                    onClick = onPlay,
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(Color.White, ink),
                    contentPadding = PaddingValues(8.dp)
                ) {
                    Text("Assistir", fontWeight = FontWeight.Bold)
                }
                // The secondary action uses a translucent white fill with white text, so the
                // poster shows through.
                Button(
                    onClick = onDetails,
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(Color.White.copy(alpha = .14f), Color.White),
                    contentPadding = PaddingValues(8.dp)
                ) {
                    Text("Detalhes", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
