/*
 * Describes one vocabulary item tied to a text span, with lemma, reading, meaning and optional
 * grammar details.
 */
package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input, but id, span, alignment,
 * surface, lemma, lemmaReading and meaning are required.
 */
@Serializable
data class VocabEntry(
    val id: String,
    val span: CharSpan,
    val alignment: SpanAlignment,
    val surface: String,
    val lemma: String,
    val lemmaReading: String,
    val lemmaRuby: List<RubyToken> = emptyList(),
    val partOfSpeech: String = "other",
    val meaning: String,
    val conjugation: String? = null,
    val jlpt: String? = null,
    val pitchAccent: Int? = null,
    val notes: String? = null,
)
