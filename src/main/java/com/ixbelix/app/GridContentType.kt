package com.ixbelix.app

// Maps a grid index to the content type of the item at that index.
class GridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
