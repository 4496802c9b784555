package com.syvotia.android.ai

/** Maps a lazy list index to the key of the item at that index. */
class NotebookSentenceItemKey<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
