/*
 * Connects Compose tap detection to the activity and passes the stored direction unchanged to
 * skipTenSeconds.
 */
package com.ixbelix.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Duplo toque pula 10s na direção indicada; toque simples alterna os controles.
class TapSkipHandler(private val activity: PlayerActivity, private val direction: Int) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is set, a single tap fires only after the double-tap timeout passes.
        detectTapGestures(
            onDoubleTap = {
                activity.skipTenSeconds(direction)
            },
            onTap = {
                activity.toggleControls()
            }
        )
    }
}
