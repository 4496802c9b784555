package com.syvotia.core.ai

/**
 * A ruby segment. [ruby] = null means the segment takes no furigana
 * (kanji-less: kana / symbols / latin / numerals).
 */
data class RawRuby(val base: String, val ruby: String?)
