/*
 * Packs an entry and the shared screen state into a no-argument callback, so a list item can pass
 * it on without building the call itself.
 */
package com.ixbelix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class OpenEntryAction(
    private val entry: JSONObject,
    private val selected: MutableState<JSONObject?>,
    private val detail: MutableState<JSONObject?>,
    private val api: Api,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        // All captured values go to open unchanged; this class holds no logic of its own.
        open(selected, detail, api, scope, busy, message, entry)
    }
}
