/*
 * Builds the app's vector icons and brand mark in Compose and previews the root screen. CinemaIcon
 * turns an icon name into path data, parses it into a 24-unit vector drawn with rounded white
 * strokes, and hands it to Icon. CinemaMark puts the "play" icon on a gradient tile, and
 * CinemaBrand sets that mark beside a two-colour wordmark. The two previews render IxbeLixRoot
 * inside IxbeLixTheme, with a phone or TV layout kind supplied through LocalLayoutKind.
 */
package com.ixbelix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CinemaIcon(name: String, label: String? = null, modifier: Modifier = Modifier.size(23.dp), tint: Color = Color.White) {
    // Cached per name only; the tint is applied later, so changing it never rebuilds the
    // vector.
    val imageVector = remember(name) {
        // Each "M" starts a new subpath, so one string can hold several separate strokes. Any
        // unknown name falls back to a plain square outline instead of failing.
        val pathData = when (name) {
            "home" -> "M3 10 12 3l9 7v11h-6v-7H9v7H3Z"
            "search" -> "M20 20l-5-5 M17 10a7 7 0 1 1-14 0 7 7 0 0 1 14 0"
            "download" -> "M12 3v12 m-5-5 5 5 5-5 M4 17v4h16v-4"
            "account" -> "M16 7a4 4 0 1 1-8 0 4 4 0 0 1 8 0 M4 21v-2a8 8 0 0 1 16 0v2"
            "play" -> "m8 4 12 8-12 8Z"
            "info" -> "M12 10v7 M12 7h.01 M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0"
            "back" -> "m15 5-7 7 7 7 M8 12h13"
            "plus" -> "M12 4v16 M4 12h16"
            "check" -> "m4 12 5 5 11-11"
            "list" -> "M4 6h16 M4 12h10 M4 18h10 M19 12v8 M15 16h8"
            "film" -> "M3 3h18v18H3Z M7 3v18 M17 3v18 M3 8h4 M3 16h4 M17 8h4 M17 16h4"
            "series" -> "M3 4h18v14H3Z M8 22h8 M12 18v4"
            "tv" -> "M3 7h18v13H3Z m5-5 4 4 4-4"
            "close" -> "m5 5 14 14 M5 19 19 5"
            "chevron" -> "m9 5 7 7-7 7"
            else -> "M4 4h16v16H4Z"
        }
        // The 24-unit viewport matches the path coordinates, so at the default size one path unit
        // equals one dp.
        ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .addPath(
                pathData = PathParser().parsePathString(pathData).toNodes(),
                fill = if (name == "play") SolidColor(Color.White) else null,
                stroke = SolidColor(Color.White),
                strokeLineWidth = 1.7f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            .build()
    }
    // The label becomes the content description; when it is null, accessibility services treat the
    // icon as decorative.
    Icon(imageVector = imageVector, contentDescription = label, modifier = modifier, tint = tint)
}

@Composable
fun CinemaBrand(modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        CinemaMark(Modifier.size(30.dp))
        Spacer(Modifier.width(8.dp))
        // The wordmark is split across two Text calls so the second half can take its own colour;
        // the negative letter spacing tightens both halves.
        Text("Davi", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp)
        Text("Flix", color = purple, fontSize = 23.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp)
    }
}

@Composable
fun CinemaMark(modifier: Modifier = Modifier) {
    // RoundedCornerShape(24) takes a percentage, so a 30dp mark gets corners of about 7.2dp.
    Box(modifier.background(Brush.linearGradient(listOf(Color(0xFFB64DD3), Color(0xFFFF268B))), RoundedCornerShape(24)), contentAlignment = Alignment.Center) {
        // The icon fills 40% of the tile, so a 30dp mark holds a 12dp play glyph.
        CinemaIcon("play", modifier = Modifier.fillMaxSize(0.40f), tint = Color.White)
    }
}

@Composable
@Preview(showBackground = true, widthDp = 390, heightDp = 844)
fun PhoneModernPreview() {
    // Each preview builds its own CinemaViewModel, so a preview never shares state with the
    // running app.
    IxbeLixTheme(CinemaViewModel()) { CompositionLocalProvider(LocalLayoutKind provides LayoutKind.PHONE) { IxbeLixRoot() } }
}

@Composable
@Preview(showBackground = true, widthDp = 900, heightDp = 540)
fun TvModernPreview() {
    IxbeLixTheme(CinemaViewModel()) { CompositionLocalProvider(LocalLayoutKind provides LayoutKind.TV) { IxbeLixRoot() } }
}
