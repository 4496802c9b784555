package com.syvotia.android.ai

import com.syvotia.core.ai.StarredGrammar

/** Click handler that toggles the star of a grammar entry. */
internal class ToggleGrammarStar(
    private val ai: AiLearningController,
    private val g: StarredGrammar,
) : () -> Unit {
    /**
     * Toggles the entry captured at construction, not whatever row is currently shown.
     */
    override fun invoke() {
        ai.toggleGrammarStar(g)
    }
}
