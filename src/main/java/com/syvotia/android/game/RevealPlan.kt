package com.syvotia.android.game

import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextItem
import com.syvotia.core.text.TextLang
import kotlin.math.ceil
import kotlin.math.max

/**
 * Reveal timeline for the current page. Each language's text is split into
 * segments at its page breaks, and the reveal advances glyph by glyph
 * (run codes and ruby bases) through those segments.
 */
class RevealPlan(jp: RichText, cn: RichText?) {
    private val jpBounds = bounds(jp)
    /**
     * Without Chinese text the bounds are [0], so cnTotal is 0 and every Chinese segment is empty.
     */
    private val cnBounds = cn?.let { bounds(it) } ?: intArrayOf(0)
    /**
     * Bounds hold one more entry than there are segments, so [0, 10, 25] gives 2.
     */
    val segments = max(1, max(jpBounds.size, cnBounds.size) - 1)

    /** Total glyphs for a language. */
    val jpTotal get() = jpBounds.last()
    val cnTotal get() = cnBounds.last()

    /** True when either language's text ends on a page break. */
    val endsWithPageBreak: Boolean = endsWithBreak(jp) || (cn != null && endsWithBreak(cn))

    /**
     * Past a language's bounds a segment has length 0, so that language adds nothing to the
     * duration.
     */
    private fun segLen(b: IntArray, s: Int) = if (s + 1 < b.size) b[s + 1] - b[s] else 0

    /** Glyphs of [lang] visible [frac] of the way through segment [seg]. */
    fun visible(lang: TextLang, seg: Int, frac: Float): Int {
        val b = if (lang == TextLang.JP) jpBounds else cnBounds
        if (seg >= b.size - 1) return b.last()             // past this language's last segment
        // Ceil shows a glyph as soon as frac is above 0. Frac 0.1 of a 25-glyph segment starting
        // at 10 gives 10 + 3 = 13.
        return b[seg] + ceil(frac.coerceIn(0f, 1f) * segLen(b, seg)).toInt()
    }

    /** Reveal length of a segment = the longer shown language's stretch.
     *  Speed is glyphs/second. */
    fun durationMs(seg: Int, showJp: Boolean, showCn: Boolean, glyphsPerSec: Int): Float {
        val n = max(if (showJp) segLen(jpBounds, seg) else 0, if (showCn) segLen(cnBounds, seg) else 0)
        // The clamp stops a speed of 0 dividing by zero. 30 glyphs at 20 per second take 1500ms.
        return n * 1000f / glyphsPerSec.coerceAtLeast(1)
    }

    private companion object {
        fun bounds(r: RichText): IntArray {
            val c = ArrayList<Int>().apply { add(0) }
            var n = 0
            for (item in r.items) when (item) {
                is TextItem.Run -> n += item.codes.size
                is TextItem.Ruby -> n += item.base.size
                TextItem.PageBreak -> c.add(n)             // a page break ends a segment
                else -> {}                                 // other items carry no glyphs
            }
            c.add(n)   // total glyph count closes the last segment
            // drop repeated trailing bounds so the last segment isn't empty
            while (c.size > 2 && c[c.size - 1] == c[c.size - 2]) c.removeAt(c.size - 1)
            return c.toIntArray()
        }

        /**
         * True when the text ends on a page break: scanning back from the
         * end, waits and runs holding only control codes (below 32) are
         * skipped, and the first other item decides.
         */
        fun endsWithBreak(r: RichText): Boolean {
            var nonLayout: TextItem? = null
            val items = r.items
            val iter = items.listIterator(items.size)
            while (iter.hasPrevious()) {
                val item = iter.previous()
                if (item is TextItem.Wait) continue
                // An empty Run passes all() too, so it is skipped.
                if (item is TextItem.Run && item.codes.all { it < 32 }) continue
                if (item is TextItem.Run) { nonLayout = item; break }
                nonLayout = item
                break
            }
            return nonLayout == TextItem.PageBreak
        }
    }
}
