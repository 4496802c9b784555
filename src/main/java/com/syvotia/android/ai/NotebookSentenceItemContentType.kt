package com.syvotia.android.ai

/** Maps a lazy list index to the content type of the item at that index. */
class NotebookSentenceItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
