package com.ixbelix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Detaches the lifecycle observer when the effect leaves the composition.
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves the composition or its keys change; no events
     * arrive afterwards.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
