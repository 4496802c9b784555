/*
 * Records the explanation, then stores list under explanation.id; any throw becomes a failed
 * Result.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.FollowUpMessage
import com.syvotia.core.ai.SentenceExplanation

internal fun saveFollowUpThread(
    controller: AiLearningController,
    state: AiBreakdownState,
    explanation: SentenceExplanation,
    list: List<FollowUpMessage>,
): Result<Unit> = runCatching {
    // Runs first, so a throw here skips saveThread.
    controller.ensureRecordedForStar(state, explanation)
    controller.notebook.saveThread(explanation.id, list)
    Unit
}
