/*
 * Holds one vocabulary entry, placed by a start/end span with a SpanAlignment and an unaligned
 * surface, with lemma details; the last four fields default to null.
 */
package com.syvotia.core.ai

data class PackVocab(
    val start: Int,
    val end: Int,
    val alignment: SpanAlignment,
    val unalignedSurface: String,
    val lemma: String,
    val lemmaReading: String,
    val pos: String,
    val meaning: String,
    val conjugation: String? = null,
    val jlpt: String? = null,
    val pitchAccent: Int? = null,
    val notes: String? = null,
)
