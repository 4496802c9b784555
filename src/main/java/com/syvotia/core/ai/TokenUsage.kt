package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/**
 * Token usage statistics for an AI API call.
 *
 * @param promptTokens Input/prompt tokens consumed
 * @param outputTokens Output/completion tokens generated
 * @param cachedTokens Tokens served from cache, or null if not reported
 */
@Serializable
data class TokenUsage(
    val promptTokens: Int,
    val outputTokens: Int,
    val cachedTokens: Int? = null
)
