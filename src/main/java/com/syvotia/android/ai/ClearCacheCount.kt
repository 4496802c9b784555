/*
 * Clears the controller cache; yields clear()'s result, or 0 on any throw.
 */
package com.syvotia.android.ai

@Suppress("TooGenericExceptionCaught")
internal fun clearCacheCount(controller: AiLearningController): Int =
    runCatching { controller.cache.clear() }.getOrDefault(0)
