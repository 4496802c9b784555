package com.syvotia.core.ai

/**
 * A raw grammar projection.
 */
data class RawGrammar(
    /** e.g. "につれて，～", "ないではいられない". */
    val pattern: String,
    /** The chunk (文節) that carries the grammar. */
    val chunkSurfaces: List<String>,
    val explanation: String,
    val jlpt: String?,
)
