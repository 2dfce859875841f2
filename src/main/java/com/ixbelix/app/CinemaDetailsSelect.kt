package com.ixbelix.app

import androidx.compose.runtime.MutableIntState

// Stores an index in the given state holder.
private fun setCinemaDetailsState(state: MutableIntState, index: Int) {
    state.intValue = index
}

internal fun cinemaDetailsSelect(index: Int, state: MutableIntState) {
    // Argument order is reversed from this function's own parameters.
    setCinemaDetailsState(state, index)
}
