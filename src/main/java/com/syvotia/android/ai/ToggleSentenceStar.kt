package com.syvotia.android.ai

import com.syvotia.core.ai.NotebookSentenceEntry

/** Click handler that toggles the star of a notebook sentence by its explanation id. */
internal class ToggleSentenceStar(
    private val ai: AiLearningController,
    private val s: NotebookSentenceEntry,
) : () -> Unit {
    /**
     * Sentence stars are keyed by explanationId rather than by the entry itself.
     */
    override fun invoke() {
        ai.toggleSentenceStar(s.explanationId)
    }
}
