package com.syvotia.android.ai

import com.syvotia.core.ai.CacheStats

/** Cache stats, or null if reading them fails. */
internal fun loadCacheStats(controller: AiLearningController): CacheStats? =
    runCatching { controller.cache.stats() }.getOrNull()
