/*
 * Builds one item's artwork as a composable: it picks a URL from the item's JSON, then either lays
 * out a text placeholder or hands a Coil image request, shaped by the Api, to AsyncImage.
 */
package com.ixbelix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.json.JSONObject

// Draws a poster or backdrop image for an item, falling back to the other image URL and
// to a title with an icon when neither is present. Relative URLs get the API headers.
@Composable
fun CinemaPoster(api: Api, item: JSONObject, modifier: Modifier = Modifier, backdrop: Boolean = false) {
    // The backdrop flag only sets which key is tried first; with backdrop false, posterUrl "" and
    // backdropUrl "/b.jpg" give "/b.jpg", and the result is empty only when both keys are empty.
    val url = if (backdrop) item.text("backdropUrl").ifEmpty { item.text("posterUrl") } else item.text("posterUrl").ifEmpty { item.text("backdropUrl") }
    // The gradient stays visible behind the placeholder, and while the image loads.
    Box(modifier.background(Brush.linearGradient(listOf(Color(0xFF25243B), Color(0xFF11131E)))), contentAlignment = Alignment.Center) {
        if (url.isEmpty()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                CinemaIcon("play", tint = Color(0xFF6D628F), modifier = Modifier.size(26.dp))
                Text(item.movieTitle(), color = Color(0xFFB8B1CB), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        } else {
            val context = LocalContext.current
            // Headers are added only when the raw url starts with "/", so URLs that are already
            // full get none; the url itself still always passes through api.absolute.
            val builder = ImageRequest.Builder(context).data(api.absolute(url)).apply { if (url.startsWith("/")) api.headers().forEach { (k,v) -> addHeader(k,v) } }.crossfade(220).build()
            // Crop fills the box and trims any overflow.
            AsyncImage(model = builder, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
