/*
 * Content-type function that returns null for every item it gets.
 */
package com.syvotia.android.ai

// (Any?) -> Any?
internal object NotebookGrammarItemNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
