/*
 * Defines the fixed part-of-speech keys and JLPT level names, and maps each key to a short Chinese
 * badge label. The mapping uses a `when` whose `else` branch returns 其他, so "other", an empty
 * string or any unlisted key gets that label.
 */
package com.syvotia.core.ai

/** Controlled `part_of_speech` vocabulary. */
val PARTS_OF_SPEECH = listOf(
    "noun", "verb", "i-adjective", "na-adjective", "adverb", "particle", "auxiliary",
    "conjunction", "pronoun", "counter", "interjection", "expression", "prefix", "suffix",
    "proper-noun", "onomatopoeia", "other",
)

/**
 * Lists the levels from N5, the easiest JLPT level, to N1, the hardest.
 */
val JLPT_LEVELS = listOf("N5", "N4", "N3", "N2", "N1")

/** Short Chinese label for a `part_of_speech` key (for badges). Unknown → "其他". */
fun partOfSpeechLabel(pos: String): String = when (pos) {
    "noun" -> "名词"
    "verb" -> "动词"
    "i-adjective" -> "い形容词"
    "na-adjective" -> "な形容词"
    "adverb" -> "副词"
    "particle" -> "助词"
    "auxiliary" -> "助动词"
    "conjunction" -> "接续词"
    "pronoun" -> "代词"
    "counter" -> "量词"
    "interjection" -> "感叹词"
    "expression" -> "惯用语"
    "prefix" -> "接头词"
    "suffix" -> "接尾词"
    "proper-noun" -> "专有名词"
    "onomatopoeia" -> "拟声拟态"
    else -> "其他"
}
