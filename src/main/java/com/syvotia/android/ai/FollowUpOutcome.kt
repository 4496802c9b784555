/*
 * Asks the controller's client a follow-up question with the prior history, persona, cache and
 * cancel token.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.AiPersonaSettings
import com.syvotia.core.ai.CancelToken
import com.syvotia.core.ai.FollowUpMessage
import com.syvotia.core.ai.SentenceExplanation

/**
 * Returns only success; any exception from askFollowUp propagates uncaught.
 */
internal suspend fun followUpOutcome(
    controller: AiLearningController,
    expl: SentenceExplanation,
    history: List<FollowUpMessage>,
    question: String,
    persona: AiPersonaSettings,
    token: CancelToken,
): Result<FollowUpMessage> =
    Result.success(
        controller.client
            .askFollowUp(expl, history, question, persona, controller.cache, token),
    )
