package com.ixbelix.app

import androidx.compose.ui.graphics.drawscope.DrawScope

// Draws nothing on top of the progress indicator.
internal object LinearProgressDrawScope : (DrawScope) -> Unit {
    /**
     * Stateless, so one shared object instance serves every call site.
     */
    override fun invoke(drawScope: DrawScope) = Unit
}
