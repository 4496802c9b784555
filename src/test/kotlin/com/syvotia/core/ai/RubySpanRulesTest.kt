package com.syvotia.core.ai

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.Test

class RubySpanRulesTest {
    private fun List<RubyToken>.pairs() = map { it.base to it.ruby }

    @Test
    fun wordRubyKeepsOkuriganaAndKnownJukujikun() {
        assertEquals(listOf("食" to "た", "べる" to null), RubyBuilder.computeWordRuby("食べる", "タベル").pairs())
        assertEquals(listOf("明日" to "あした"), RubyBuilder.computeWordRuby("明日", "あした").pairs())
        assertEquals(listOf("寒" to "さむ", "くなる" to null), RubyBuilder.computeWordRuby("寒くなる", "さむくなる").pairs())
        // A reading that only repeats the base is no ruby.
        assertNull(RubyBuilder.cleanReading("ゆき", "ゆき"))
    }

    @Test
    fun sentenceRubyTilesTheSentenceAndScriptRubyWins() {
        val s = "今日は寒い"
        val tiled = RubyBuilder.buildRuby(s, listOf(RubyBuilder.RawRuby("今日", "きょう"), RubyBuilder.RawRuby("は"), RubyBuilder.RawRuby("寒い", "さむい")))
        assertEquals(listOf("今日" to "きょう", "は" to null, "寒" to "さむ", "い" to null), tiled.pairs())
        assertEquals(listOf(0, 2, 3, 4), tiled.map { it.span.start })
        // Bases that do not tile the sentence: only readable kanji bases are placed, the rest stays plain.
        assertEquals(listOf("今日" to null, "は" to null, "寒" to "さむ", "い" to null), RubyBuilder.buildRuby(s, listOf(RubyBuilder.RawRuby("寒", "さむ"))).pairs())
        val overlaid = RubyBuilder.overlayScriptRuby(s, tiled, listOf(ScriptRuby(CharSpan(0, 2), "こんにち"), ScriptRuby(CharSpan(1, 3), "x")))
        assertEquals(listOf("今日" to "こんにち", "は" to null, "寒" to "さむ", "い" to null), overlaid.pairs())
        // A slice cuts straddling tokens to plain runs in sentence coordinates.
        assertEquals(listOf("日" to null, "は" to null), RubyBuilder.sliceRuby(tiled, CharSpan(1, 3)).pairs())
        val backfilled = RubyBuilder.backfillMissingRuby(s, RubyBuilder.plainRuns(s, 0), listOf(RubyReadingSpan(CharSpan(3, 5), "さむい")))
        assertEquals(listOf("今日" to null, "は" to null, "寒" to "さむ", "い" to null), backfilled.pairs())
    }

    @Test
    fun spansAlignExactThenFuzzyElseUnaligned() {
        val r = SpanAlign.alignSpans("ナツミが来た。", listOf("ナツミ", "が", "きた", "来た"))
        assertEquals(listOf(SpanAlignment.EXACT, SpanAlignment.EXACT, SpanAlignment.UNALIGNED, SpanAlignment.EXACT), r.alignment)
        assertEquals(listOf(CharSpan(0, 3), CharSpan(3, 4), CharSpan(4, 4), CharSpan(4, 6)), r.spans)
        val fuzzy = SpanAlign.alignSpans("ﾅﾂﾐ、来た", listOf("なつみ", "来た"))
        assertEquals(listOf(SpanAlignment.FUZZY, SpanAlignment.EXACT), fuzzy.alignment)
        assertEquals(CharSpan(0, 3), fuzzy.spans[0])
        val chunks = listOf(CharSpan(0, 3), CharSpan(4, 6)).mapIndexed { i, sp ->
            SemanticChunk("c$i", sp, SpanAlignment.EXACT, "", "", emptyList(), "", role = "", meaning = "")
        }
        // A tap on the comma between chunks opens the next chunk.
        assertEquals("c1", SpanAlign.findChunkAtChar(chunks, 3)?.id)
        assertEquals(0.8f, SpanAlign.coverage("ﾅﾂﾐ、来た", listOf(CharSpan(0, 3), CharSpan(4, 5))))
    }
}
