/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.ixbelix.app

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
