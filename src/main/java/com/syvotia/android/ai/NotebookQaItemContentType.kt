/*
 * Turns a per-entry content-type function into an index-based one by reading items[index] on each
 * call.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.NotebookQaEntry

// (Int) -> Any?
internal class NotebookQaItemContentType(
    private val contentType: Function1<NotebookQaEntry, Any?>,
    private val items: List<NotebookQaEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
