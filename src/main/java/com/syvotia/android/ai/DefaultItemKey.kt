package com.syvotia.android.ai

/** Default content type of a lazy `items` block: always null. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every row gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
