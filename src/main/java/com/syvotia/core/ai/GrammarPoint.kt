package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/**
 * One grammar pattern, linked to the chunks that exemplify it through
 * [chunkIds].
 */
@Serializable
data class GrammarPoint(
    val id: String,
    val pattern: String,
    val chunkIds: List<String> = emptyList(),
    val explanation: String,
    /** Optional JLPT level; null when not given. */
    val jlpt: String? = null
)
