package com.syvotia.android.ai

import com.syvotia.core.ai.FollowUpMessage
import com.syvotia.core.ai.SentenceExplanation

/** Loads a sample explanation's conversation thread, or an empty list if that fails. */
internal fun loadSampleThread(controller: AiLearningController, explanation: SentenceExplanation): List<FollowUpMessage> =
    runCatching { controller.cache.thread(explanation.id) }.getOrDefault(emptyList())
