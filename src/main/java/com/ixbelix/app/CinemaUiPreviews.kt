package com.ixbelix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.tooling.preview.Preview

// Kept apart from CinemaUi.kt: their lambdas would make the compiler write a second
// ComposableSingletons$CinemaUiKt beside the one that CinemaUiComposableSingletons.kt holds.
@Composable
@Preview(showBackground = true, widthDp = 390, heightDp = 844)
fun PhoneModernPreview() {
    // Provides LayoutKind.PHONE explicitly so this preview always shows the phone layout.
    IxbeLixTheme(CinemaViewModel()) { CompositionLocalProvider(LocalLayoutKind provides LayoutKind.PHONE) { IxbeLixRoot() } }
}

@Composable
@Preview(showBackground = true, widthDp = 900, heightDp = 540)
fun TvModernPreview() {
    IxbeLixTheme(CinemaViewModel()) { CompositionLocalProvider(LocalLayoutKind provides LayoutKind.TV) { IxbeLixRoot() } }
}
