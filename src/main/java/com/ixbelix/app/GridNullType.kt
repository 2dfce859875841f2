package com.ixbelix.app

// Default content type for grid items: none.
object GridNullType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
