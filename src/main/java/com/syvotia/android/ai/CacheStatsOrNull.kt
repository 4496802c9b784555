/*
 * Reads the controller cache's stats, returning null if reading throws anything.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.CacheStats

@Suppress("TooGenericExceptionCaught")
internal fun cacheStatsOrNull(controller: AiLearningController): CacheStats? =
    runCatching { controller.cache.stats() }.getOrNull()
