/*
 * Rule-based Japanese text helpers: code point tests for kana, kanji, whitespace and punctuation,
 * plus a folding normaliser. normaliseWithMap walks the source one code point at a time and runs
 * NFKC on it. It passes each result through foldCodePoint, which drops whitespace, unifies wave
 * and long-vowel variants, turns katakana into hiragana and lowercases. For every output char it
 * records the source span that char came from. normalise runs the same pass and discards the
 * spans, and no helper keeps state.
 */
package com.syvotia.core.ai

import java.text.Normalizer

/** 日语文本的共享工具。纯规则处理，无外部分词器。 */
object JapaneseText {

    /**
     * foldCodePoint tests a single code point as a substring of these constants, so every
     * character listed folds to one canonical mark.
     */
    private const val LONG_VOWEL = "\u30fc\uff70\u2015\u2010\u2212-"
    private const val WAVE = "\uff5e\u301c~"

    /** 平假名或片假名；ヶ（U+30F6）按汉字算，不计入假名。 */
    fun isKana(cp: Int): Boolean {
        // Checked first because this code point lies inside the katakana range but isKanji counts
        // it as kanji.
        if (cp == 0x30F6) return false
        return isHiragana(cp) || isKatakana(cp)
    }

    /** 文本中是否含有汉字（判定见 [isKanji]）。 */
    fun hasKanji(text: String): Boolean = text.codePoints().anyMatch { isKanji(it) }

    /** 空白判定，含全角空格 U+3000。 */
    fun isWhitespace(cp: Int): Boolean =
        Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp == 0x3000

    /** 空白、标点或符号类字符。 */
    fun isPunctuationOrSpace(cp: Int): Boolean {
        if (isWhitespace(cp)) return true
        // getType returns an Int while the Character type constants are Bytes, hence the
        // conversion.
        return when (Character.getType(cp).toByte()) {
            Character.CONNECTOR_PUNCTUATION,
            Character.DASH_PUNCTUATION,
            Character.START_PUNCTUATION,
            Character.END_PUNCTUATION,
            Character.INITIAL_QUOTE_PUNCTUATION,
            Character.FINAL_QUOTE_PUNCTUATION,
            Character.OTHER_PUNCTUATION,
            Character.MATH_SYMBOL,
            Character.CURRENCY_SYMBOL,
            Character.MODIFIER_SYMBOL,
            Character.OTHER_SYMBOL -> true
            else -> false
        }
    }

    /** 汉字：统一汉字及扩展 A、扩展 B 起的补充平面、兼容汉字，外加 々〆ヶ〇。 */
    fun isKanji(cp: Int): Boolean =
        (cp in 0x4E00..0x9FFF) || (cp in 0x3400..0x4DBF) || (cp in 0x20000..0x2EBEF) ||
        (cp in 0xF900..0xFAFF) || cp == 0x3005 || cp == 0x3006 || cp == 0x30F6 || cp == 0x3007

    /** 输入串→NFKC+折叠形。 */
    fun normalise(text: String): String = normaliseWithMap(text).text

    /**
     * 折叠后的文本，以及每个输出字符对应的原串区间：[map] 为起点，[endMap] 为终点。
     * 两个数组末尾各多一项，值为原串长度。
     */
    class Normalised(val text: String, val map: IntArray, val endMap: IntArray)

    fun normaliseWithMap(source: String): Normalised {
        val sb = StringBuilder()
        val starts = ArrayList<Int>()
        val ends = ArrayList<Int>()
        var i = 0
        while (i < source.length) {
            val cp = Character.codePointAt(source, i)
            val cpEnd = i + Character.charCount(cp)
            // 逐码点做 NFKC，展开出的每个字符都映射回该码点的原串区间。
            val n = Normalizer.normalize(String(Character.toChars(cp)), Normalizer.Form.NFKC)
            var j = 0
            while (j < n.length) {
                val c = n.codePointAt(j)
                j += Character.charCount(c)
                val folded = foldCodePoint(c)
                // 独立的浊点/半浊点与同一原码点产生的前一字符用 NFC 合成；合成为单字符时沿用其区间并延伸终点。
                if ((c == 0x3099 || c == 0x309A) && sb.isNotEmpty() && ends[ends.size - 1] == i) {
                    // The merge happens only when the previous output char's span ends exactly
                    // where this code point starts. Example: half-width カ, then a half-width
                    // voiced mark at i=1: カ folds to か with span 0..1, the mark normalises to
                    // U+3099, NFC gives が, so the last char becomes が with span 0..2 and no entry
                    // is added.
                    val comp = Normalizer.normalize(sb[sb.length - 1] + folded, Normalizer.Form.NFC)
                    if (comp.length == 1) { sb[sb.length - 1] = comp[0]; ends[ends.size - 1] = cpEnd; continue }
                }
                // Adds one start/end entry per UTF-16 char of folded output, so map and endMap
                // stay index-aligned with text; whitespace folds to empty and adds none.
                for (k in folded.indices) { starts.add(i); ends.add(cpEnd) }
                sb.append(folded)
            }
            i = cpEnd
        }
        /**
         * Sentinel entries let a caller read a span end at index text.length.
         */
        starts.add(source.length); ends.add(source.length)
        return Normalised(sb.toString(), starts.toIntArray(), ends.toIntArray())
    }

    /** NFKC 后单个码点的折叠：空白删除 / 波浪线异体→〜 / 长音异体→ー / 片假→平假 / 小写化。 */
    private fun foldCodePoint(cp: Int): String {
        if (isWhitespace(cp)) return ""
        val raw = String(Character.toChars(cp))
        if (raw in WAVE) return "\u301c"
        if (raw in LONG_VOWEL) return "\u30fc"
        val hira = katakanaToHiragana(raw)
        // NFKC has already turned full-width Latin into ASCII, so for example Ａ ends as a.
        return hira.lowercase()
    }

    /** 片假名→平假名，其余字符不变。 */
    fun katakanaToHiragana(s: String): String {
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            val mapped = when (cp) {
                in 0x30A1..0x30F6 -> cp - 0x60     // ァ-ヶ → ぁ-ゖ
                0x30FD -> 0x309D                   // ヽ → ゝ
                0x30FE -> 0x309E                   // ヾ → ゞ
                else -> cp
            }
            out.appendCodePoint(mapped)
            i += Character.charCount(cp)
        }
        return out.toString()
    }

    fun isHiragana(cp: Int) = cp in 0x3041..0x309F

    fun isKatakana(cp: Int) = cp in 0x30A0..0x30FF || cp in 0x31F0..0x31FF || cp in 0xFF66..0xFF9F
}
