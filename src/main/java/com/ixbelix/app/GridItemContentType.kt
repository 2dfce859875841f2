/*
 * Turns a per-item content-type function into an index lookup over the given items.
 */
package com.ixbelix.app

import org.json.JSONObject

class GridItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
