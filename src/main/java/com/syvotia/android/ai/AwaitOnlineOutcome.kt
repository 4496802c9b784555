package com.syvotia.android.ai

import com.syvotia.core.ai.FollowUpMessage
import com.syvotia.core.ai.SentenceExplanation
import kotlinx.coroutines.Deferred

/**
 * Awaits the online request, then records the result and loads the thread
 * via [AiLearningController.recordAndLoadThread].
 */
internal suspend fun awaitOnlineOutcome(
    controller: AiLearningController,
    deferred: Deferred<SentenceExplanation>,
    state: AiBreakdownState,
): Result<Pair<SentenceExplanation, List<FollowUpMessage>>> {
    // A failed or cancelled request throws here instead of returning a failure Result.
    val explanation = deferred.await()
    return Result.success(explanation to controller.recordAndLoadThread(state, explanation))
}
