/*
 * Holds the user's starred vocabulary, grammar items and sentence strings as one serializable
 * value.
 */
package com.syvotia.core.ai

import kotlinx.serialization.Serializable

@Serializable
data class NotebookStars(
    val vocab: List<StarredVocab> = emptyList(),
    val grammar: List<StarredGrammar> = emptyList(),
    val sentences: Set<String> = emptySet(),
)
