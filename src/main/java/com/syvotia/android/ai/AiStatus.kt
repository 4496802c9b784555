/*
 * States of a sentence explanation: idle, loading with a skeleton explanation, ready with the
 * result, or failed with a code and message.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.AiErrorCode
import com.syvotia.core.ai.SentenceExplanation

sealed interface AiStatus {
    data object Idle : AiStatus

    data class Loading(
        val skeleton: SentenceExplanation,
    ) : AiStatus

    data class Ready(
        val expl: SentenceExplanation,
    ) : AiStatus

    data class Error(
        val code: AiErrorCode,
        val message: String,
    ) : AiStatus
}
