package com.ixbelix.app

// Default content type for list items: none.
object ProfileItemsNullType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
