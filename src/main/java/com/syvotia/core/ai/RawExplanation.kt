/*
 * Holds a translation with nullable literal translation, official-translation note, register and
 * tone, plus lists of ruby, chunks and grammar.
 */
package com.syvotia.core.ai

data class RawExplanation(
    val translation: String,
    val literalTranslation: String?,
    val officialTranslationNote: String?,
    val register: RegisterTag?,
    val tone: String?,
    val ruby: List<RawRuby>,
    val chunks: List<RawChunk>,
    val grammar: List<RawGrammar>,
)
