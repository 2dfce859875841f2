/*
 * Renders one catalog item, given as a JSONObject, as a clickable card with a poster box and a
 * title below it. Inside the Box, later children draw on top of the poster. The "type" field picks
 * the poster shape and a live badge, "inWatchlist" adds a check badge, and "progressPercent" adds
 * a bottom progress bar. Click handling is left to the caller through onClick.
 */
package com.ixbelix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun CinemaCard(
    api: Api,
    item: JSONObject,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clip comes before clickable, so the press ripple stays inside the rounded corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box {
            // Live items get a landscape ratio and all others a portrait one. For a 150dp-wide
            // card that is 100dp high when live and about 224dp (150 / 0.67) otherwise.
            CinemaPoster(
                api = api,
                item = item,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(if (item.text("type") == "live") 1.5f else 0.67f)
                    .clip(RoundedCornerShape(6.dp))
            )
            if (item.text("type") == "live") {
                // With no alignment this badge sits at the top-start corner. The first padding is
                // an outer margin and the second is inner space around the text inside the pill.
                Text(
                    text = "AO VIVO",
                    modifier = Modifier
                        .padding(7.dp)
                        .background(Color(0xFFC53764), RoundedCornerShape(3.dp))
                        .padding(horizontal = 5.dp, vertical = 3.dp),
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // optBoolean gives false when the key is absent, so items without the field show no
            // check.
            if (item.optBoolean("inWatchlist")) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(5.dp)
                        .size(22.dp)
                        .background(ink.copy(alpha = 0.85f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    CinemaIcon(name = "check", modifier = Modifier.size(13.dp))
                }
            }
            // optInt gives 0 when the key is absent, so the bar appears only for positive values.
            if (item.optInt("progressPercent") > 0) {
                // Progress is clamped before scaling, so 140 draws as 1.0 and 35 as 0.35. The
                // empty drawStopIndicator removes the end marker.
                LinearProgressIndicator(
                    progress = { item.optInt("progressPercent").coerceIn(0, 100) / 100f },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(3.dp),
                    color = purple,
                    trackColor = Color(0xFF454354),
                    drawStopIndicator = {}
                )
            }
        }
        // The title is capped at two lines and ends in an ellipsis when it runs longer.
        Text(
            text = movieTitle(item),
            color = Color(0xFFDDDCE5),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}
