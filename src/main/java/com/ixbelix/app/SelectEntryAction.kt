/*
 * Binds one entry to onSelect, so invoking the action needs no arguments.
 */
package com.ixbelix.app

import org.json.JSONObject

internal class SelectEntryAction(private val onSelect: (JSONObject) -> Unit, private val entry: JSONObject) : () -> Unit {
    override fun invoke() = onSelect(entry)
}
