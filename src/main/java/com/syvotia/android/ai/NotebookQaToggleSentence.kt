/*
 * Builds the Q&A sentence toggle by delegating to ToggleSentenceStar.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.NotebookSentenceEntry

internal fun NotebookQaToggleSentence(
    ai: AiLearningController,
    entry: NotebookSentenceEntry,
): () -> Unit = ToggleSentenceStar(ai, entry)
