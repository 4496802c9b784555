package com.syvotia.android.ai

import com.syvotia.core.ai.NotebookSentenceEntry

/** Open-handler that opens the vocab's source sentence from the notebook. */
internal class OpenVocabNotebook(
    private val ai: AiLearningController,
    private val src: NotebookSentenceEntry,
) : () -> Unit {
    /**
     * Opens the sentence captured at construction, not whatever row is currently shown.
     */
    override fun invoke() {
        ai.openFromNotebook(src)
    }
}
