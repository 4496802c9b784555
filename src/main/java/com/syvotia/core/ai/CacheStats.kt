package com.syvotia.core.ai

/** Whole-cache footprint: number of entries and their total size in [bytes]. */
data class CacheStats(val entries: Int, val bytes: Long)
