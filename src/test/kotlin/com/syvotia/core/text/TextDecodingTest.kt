/*
 * Checks that scenario text markup parses into runs, ruby, waits and page breaks. It also checks
 * that the bilingual decoder turns those codes into strings: JP through CP932, and CN through a
 * cell table with CP932 as the fallback.
 */
package com.syvotia.core.text

import com.syvotia.testing.TestGame
import org.junit.Assert.assertEquals
import org.junit.Test

class TextDecodingTest {

    /**
     * Splits CP932 bytes the way Wa2FontMap does: a lead byte b and the next byte t form one code,
     * (b shl 8) or t, and any other byte is its own code.
     */
    private fun codes(s: String): IntArray {
        val bytes = s.toByteArray(TestGame.CP932)
        val out = ArrayList<Int>()
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i].toInt() and 0xFF
            if (Wa2FontMap.isLeadByte(b)) { out += (b shl 8) or (bytes[i + 1].toInt() and 0xFF); i += 2 } else { out += b; i++ }
        }
        return out.toIntArray()
    }

    @Test
    fun parsesMarkupOfAJpToken() {
        val rich = ScenarioTextParser.parse(TestGame.LINE_2001_1_JP.toByteArray(TestGame.CP932))
        assertEquals(
            listOf(
                TextItem.Run(codes("冬"), size = 40),
                TextItem.Run(codes("の")),
                TextItem.Ruby(codes("空"), codes("そら")),
                TextItem.Run(codes("。")),
                TextItem.Wait(10, lower = false),
            ),
            rich.items,
        )
        val decoder = BilingualTextDecoder(CnCellTable(emptyMap()))
        // Ruby renders as base(reading), and the wait item adds no text.
        assertEquals("冬の空(そら)。", decoder.toPlain(rich, TextLang.JP, withRuby = true))
        // Both \n and \k end a line in plain text, and the unclosed <Q is kept as literal text.
        val page = ScenarioTextParser.parse("a\\nb\\kc<Q".toByteArray(TestGame.CP932))
        assertEquals("a\nb\nc<Q", decoder.toPlain(page, TextLang.JP))
        assertEquals(TextItem.PageBreak, page.items[3])
    }

    @Test
    fun decodesCnThroughTheCellTableAndJpAsCp932() {
        val code = codes("亜")[0]
        // Only the one cell line counts: the # header, the blank line and the malformed line are
        // skipped, hence a size of 1.
        val table = CnCellTable.parse("# cell\tcode point\n${Wa2FontMap.cellOf(code)}\tU+4E2D\n\nbad\tline\n")
        val decoder = BilingualTextDecoder(table)
        val token = ScenarioTextParser.parse("<R亜|A>B".toByteArray(TestGame.CP932))
        // In CN the ruby reading is dropped, and 亜 becomes 中 (U+4E2D) through its cell.
        assertEquals("中B", decoder.toPlain(token, TextLang.CN))
        assertEquals("亜(A)B", decoder.toPlain(token, TextLang.JP, withRuby = true))
        assertEquals(1, table.size)
        // Codes without a cell entry fall back to CP932 in CN as well.
        assertEquals("鐘", decoder.char(codes("鐘")[0], TextLang.CN))
        // The CP932 codes whose Unicode mapping differs from JIS come out as the JIS characters.
        assertEquals("〜‖−¢£¬", listOf(0x8160, 0x8161, 0x817C, 0x8191, 0x8192, 0x81CA).joinToString("") { decoder.jpChar(it) })
    }
}
