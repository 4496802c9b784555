/*
 * Looks up key in the controller cache; yields null if the lookup throws.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.SentenceExplanation

@Suppress("TooGenericExceptionCaught")
internal fun cachedExplanation(
    controller: AiLearningController,
    key: String,
): SentenceExplanation? = runCatching { controller.cache.get(key) }.getOrNull()
