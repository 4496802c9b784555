/*
 * Wraps a notebook sentence entry as a no-argument handler that asks the controller to open it.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.NotebookSentenceEntry

/** Open-handler that opens a notebook sentence. */
internal class OpenSentenceNotebook(
    private val ai: AiLearningController,
    private val s: NotebookSentenceEntry,
) : () -> Unit {
    override fun invoke() {
        ai.openFromNotebook(s)
    }
}
