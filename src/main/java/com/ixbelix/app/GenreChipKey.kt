package com.ixbelix.app

// Maps a list index to the key of the item at that index.
class GenreChipKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
