package com.ixbelix.app

// Maps a list index to the key of the item at that index.
class ProfileItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
