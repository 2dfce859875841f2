package com.ixbelix.app

// Default content type for list items: none.
private object NullKeyFunction : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares one null value.
     */
    override fun invoke(item: Any?): Any? = null
}
