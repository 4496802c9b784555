/*
 * Saves the follow-up thread on controller.io, then increments notebookRevision back on the
 * calling context.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.FollowUpMessage
import com.syvotia.core.ai.SentenceExplanation
import kotlinx.coroutines.withContext

internal suspend fun recordFollowUp(
    controller: AiLearningController,
    state: AiBreakdownState,
    explanation: SentenceExplanation,
    list: List<FollowUpMessage>,
) {
    withContext(controller.io) {
        saveFollowUpThread(controller, state, explanation, list)
    }
    // Runs even when the save failed; its Result is ignored.
    controller.notebookRevision += 1
}
