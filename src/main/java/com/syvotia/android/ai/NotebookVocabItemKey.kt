/*
 * Index-based key function: each call looks up items[index] and returns the supplied key for that
 * item.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.StarredVocab

// (Int) -> Any
internal class NotebookVocabItemKey(
    private val key: Function1<StarredVocab, Any>,
    private val items: List<StarredVocab>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
