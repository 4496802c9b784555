/*
 * Adapts a per-item content-type function to index lookup, reading the item from items first.
 */
package com.syvotia.android.ui

class SaveLoadItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
