/*
 * Turns a per-item key function into an index lookup over the given items.
 */
package com.ixbelix.app

import org.json.JSONObject

class GridItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
