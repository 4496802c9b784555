/*
 * Pairs a system instruction with the list of GeminiContent entries that make up one prompt.
 */
package com.syvotia.core.ai

data class PromptParts(
    val systemInstruction: String,
    val contents: List<GeminiContent>,
)
