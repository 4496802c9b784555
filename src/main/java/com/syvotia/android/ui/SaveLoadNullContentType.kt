/*
 * Returns null for any item, so every item reports the same content type.
 */
package com.syvotia.android.ui

object SaveLoadNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
