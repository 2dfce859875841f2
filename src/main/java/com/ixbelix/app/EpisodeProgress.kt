/*
 * Reads progressPercent, clamps it to 0–100 and divides by 100, so 150 gives 1.0f and a missing
 * value gives 0f.
 */
package com.ixbelix.app

import org.json.JSONObject

internal class EpisodeProgress(private val episode: JSONObject) : () -> Float {
    override fun invoke(): Float = episode.optInt("progressPercent").coerceIn(0, 100) / 100f
}
