package com.syvotia.core.ai

/** A kanji-run surface + its kana reading ("大学" + "だいがく"). */
data class RubyReadingSpan(
    val span: CharSpan,
    val reading: String,
    val alignment: SpanAlignment = SpanAlignment.EXACT,
)
