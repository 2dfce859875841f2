package com.ixbelix.app

// Default content type for list items: none.
object GenreChipNullType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
