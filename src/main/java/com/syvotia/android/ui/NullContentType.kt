package com.syvotia.android.ui

/**
 * Always null, so every item gets the same (null) content type.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
