/*
 * Ignores the item it receives and returns null for every item.
 */
package com.ixbelix.app

private object HomeNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
