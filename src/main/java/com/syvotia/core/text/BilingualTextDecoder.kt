package com.syvotia.core.text

import com.syvotia.core.archive.Cp932

/**
 * Bilingual text decoder: one token stream, two output paths. JP decodes each code as
 * CP932; CN maps the code to a font cell via [Wa2FontMap] and looks that cell up in
 * [CnCellTable], falling back to CP932 for codes without a cell.
 */
class BilingualTextDecoder(val cnTable: CnCellTable = CnCellTable.shared) {

    /** JP-direction glyph for one code: CP932 -> Unicode. */
    fun jpChar(code: Int): String = codeToCp932(code)

    /** Glyph for one code in [lang] (CN via the cell table, JP via CP932). */
    fun char(code: Int, lang: TextLang): String =
        if (lang == TextLang.JP) jpChar(code) else cnChar(code)

    fun cnChar(code: Int): String {
        val cell = Wa2FontMap.cellOf(code)
        if (cell >= 0) cnTable.unicodeOf(cell)?.let { return it }
        // No cell or no table entry: fall back to CP932.
        return codeToCp932(code)
    }

    /** Flatten to plain text. [withRuby] appends a non-empty reading in parentheses after its base. */
    fun toPlain(text: RichText, lang: TextLang, withRuby: Boolean = false): String = buildString {
        for (item in text.items) when (item) {
            is TextItem.Run -> item.codes.forEach { append(char(it, lang)) }
            is TextItem.Ruby -> {
                item.base.forEach { append(char(it, lang)) }
                if (withRuby && item.reading.isNotEmpty()) {
                    append('(')
                    item.reading.forEach { append(char(it, lang)) }
                    append(')')
                }
            }
            TextItem.NewLine, TextItem.PageBreak -> append('\n')
            is TextItem.Wait -> {}
        }
    }

    /** Convenience: bytes -> display text ([ScenarioTextParser.parse] + [toPlain]). */
    fun decode(bytes: ByteArray, lang: TextLang, withRuby: Boolean = false): String =
        toPlain(ScenarioTextParser.parse(bytes), lang, withRuby)

    private companion object {
        // Codes with a fixed replacement, checked before CP932 decoding.
        private val FIXUPS = mapOf(
            33120 to "\u301C", 33121 to "\u2016", 33148 to "\u2212", 33169 to "\u00A2", 33170 to "\u00A3",
            33226 to "\u00AC",
        )

        fun codeToCp932(code: Int): String {
            FIXUPS[code]?.let { return it }

            // Single-byte CP932 decode of one code.
            fun single(v: Int): String = Cp932.decode(byteArrayOf(v.toByte()))

            return when {
                code < 0x20 -> "" // control codes — not displayable
                code < 0x100 -> if (code in 0x20..0x7E) code.toChar().toString() else single(code)
                else -> {
                    val lo = code and 0xFF
                    when {
                        // A low byte of 0x7F yields no glyph.
                        lo == 0x7F -> ""
                        else -> {
                            val hi = code shr 8
                            Cp932.decode(byteArrayOf(hi.toByte(), lo.toByte()))
                        }
                    }
                }
            }
        }
    }
}
