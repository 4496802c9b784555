/*
 * Builds the vocabulary star toggle by delegating to ToggleVocabStar.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.StarredVocab

internal fun NotebookVocabToggleStar(
    ai: AiLearningController,
    item: StarredVocab,
): () -> Unit = ToggleVocabStar(ai, item)
