/*
 * Turns an index into a key by passing items[index] to key.
 */
package com.ixbelix.app

private class HomeItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
