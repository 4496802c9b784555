package com.syvotia.android.ai

import com.syvotia.core.ai.StarredVocab

/** Click handler that toggles the star of a vocab entry. */
internal class ToggleVocabStar(
    private val ai: AiLearningController,
    private val v: StarredVocab,
) : () -> Unit {
    /**
     * Toggles the entry captured at construction, not whatever row is currently shown.
     */
    override fun invoke() {
        ai.toggleVocabStar(v)
    }
}
