/*
 * Pairs one Japanese line with a glyph-to-char start table and script ruby readings. fromRich
 * decodes a RichText item by item, appending each code's char and noting where each glyph starts.
 * Ruby items also record their reading on the base span. The other helpers flatten translated or
 * speaker text to one line.
 */
package com.syvotia.core.ai

import com.syvotia.core.text.BilingualTextDecoder
import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextItem
import com.syvotia.core.text.TextLang

/**
 * 一句日语文本＋字形到字符的对应＋脚本自带的注音。
 */
class JpSentence(
    val text: String,
    val glyphCharStart: IntArray,           // 字形→字符起点；末尾多一项，值为文本长度。
    val scriptRuby: List<ScriptRuby> = emptyList(),
) {
    val glyphCount get() = glyphCharStart.size - 1
    /**
     * Glyph is clamped to 0..glyphCount, so glyphCount maps to text length and out-of-range
     * indices hit the first or last entry; an empty table yields 0.
     */
    fun charIndexOfGlyph(glyph: Int): Int = if (glyphCharStart.isEmpty()) 0 else glyphCharStart[glyph.coerceIn(0, glyphCharStart.size - 1)].coerceIn(0, text.length)

    companion object {
        /** RichText→JpSentence。Ruby 项的基字照常解码，非空读音作为 scriptRuby 记在基字区间上。 */
        fun fromRich(rich: RichText, decoder: BilingualTextDecoder): JpSentence {
            val sb = StringBuilder()
            val starts = ArrayList<Int>()
            val ruby = ArrayList<com.syvotia.core.ai.ScriptRuby>()
            fun add(code: Int) {
                starts.add(sb.length)
                sb.append(decoder.jpChar(code))
            }
            for (item in rich.items) when (item) {
                is TextItem.Run -> for (c in item.codes) add(c)
                is TextItem.Ruby -> {
                    val baseStart = sb.length
                    for (c in item.base) add(c)
                    val reading = item.reading.joinToString("") { decoder.jpChar(it) }.trim()
                    // The reading is kept only if the base decoded to at least one char and the
                    // trimmed reading is non-empty.
                    if (sb.length > baseStart && reading.isNotEmpty()) ruby += com.syvotia.core.ai.ScriptRuby(CharSpan(baseStart, sb.length), reading)
                }
                // Line/page breaks and waits lay out no glyph and add no text.
                TextItem.NewLine, TextItem.PageBreak, is TextItem.Wait -> Unit
            }
            // The closing entry equals text length, so glyphCount counts only real glyphs.
            starts.add(sb.length)
            return JpSentence(sb.toString(), starts.toIntArray(), ruby)
        }
        /** 纯文本→恒等对应（无 scriptRuby）。 */
        fun ofText(text: String): JpSentence =
            JpSentence(text, IntArray(text.length + 1) { it })

        /** 中文译文转平文（换行→空格、合并连续空格）。空则 null。 */
        fun officialCn(cn: RichText?, decoder: BilingualTextDecoder): String? {
            if (cn == null || cn.isEmpty) return null
            // Example: "A\n\nB" becomes "A  B", then "A B".
            val t = decoder.toPlain(cn, TextLang.CN).replace('\n', ' ').replace(Regex(" {2,}"), " ").trim()
            return t.ifEmpty { null }
        }

        /** 说话人名转平文（换行→空格）。空则 null。 */
        fun speaker(rich: RichText?, decoder: BilingualTextDecoder, lang: TextLang): String? {
            if (rich == null || rich.isEmpty) return null
            // Unlike officialCn, runs of spaces are kept.
            return decoder.toPlain(rich, lang).replace('\n', ' ').trim().ifEmpty { null }
        }
    }
}
