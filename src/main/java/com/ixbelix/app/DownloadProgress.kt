/*
 * Supplies a download's progress as a fraction from 0 to 1.
 */
package com.ixbelix.app

import androidx.media3.exoplayer.offline.Download
import kotlin.ranges.coerceIn

internal class DownloadProgress(private val download: Download) : () -> Float {

    override fun invoke(): Float {
        // An unknown (negative) percentage clamps to 0, and 42.5 gives 0.425.
        return download.percentDownloaded.coerceIn(0f, 100f) / 100f
    }
}
