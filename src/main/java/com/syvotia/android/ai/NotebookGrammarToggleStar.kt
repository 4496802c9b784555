/*
 * Builds the grammar star toggle by delegating to ToggleGrammarStar.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.StarredGrammar

internal fun NotebookGrammarToggleStar(
    ai: AiLearningController,
    item: StarredGrammar,
): () -> Unit = ToggleGrammarStar(ai, item)
