/*
 * Renders the button text that matches PauseResumeDownloadAction's toggle, based on whether the
 * download is stopped.
 */
package com.ixbelix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.media3.exoplayer.offline.Download

private class PauseResumeLabel(private val download: Download) {

    /**
     * As a RowScope extension, label can only be called inside a Row's content.
     */
    @Composable
    fun RowScope.label() {
        Text(if (download.state == Download.STATE_STOPPED) "Continuar download" else "Pausar")
    }
}
