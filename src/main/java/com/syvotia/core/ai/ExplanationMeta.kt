package com.syvotia.core.ai

/**
 * Describes one explanation; usage stays null unless token accounting is supplied.
 */
data class ExplanationMeta(
    val id: String,
    val model: String,
    val usage: TokenUsage? = null,
    val now: Long,
    val promptVersion: String = PROMPT_VERSION,
    /**
     * True when the explanation was served from cache rather than produced by a fresh call.
     */
    val fromCache: Boolean = false,
)
