package com.syvotia.android.ui

/**
 * Always null, so the grid falls back to position-based item keys.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
