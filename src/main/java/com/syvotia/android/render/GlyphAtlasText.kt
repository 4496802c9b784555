package com.syvotia.android.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.image.IndexedImage
import com.syvotia.core.image.TgaDecoder
import com.syvotia.core.text.BilingualTextDecoder
import com.syvotia.core.text.MessageLayout
import com.syvotia.core.text.Reflow
import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextItem
import com.syvotia.core.text.TextLang
import com.syvotia.core.text.Wa2FontMap
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders message text as pre-drawn glyph atlas cells (本体80.tga bitmap font),
 * falling back to a system font per glyph when the atlas is missing.
 */
class GlyphAtlasText(
    private val assets: Wa2Assets,
    private val decoder: BilingualTextDecoder = BilingualTextDecoder(),
) {

    /**
     * A loaded atlas pair: [body] glyphs, optional [outline] glyphs drawn under them,
     * and the square [cell] size in pixels derived from the atlas's own width.
     */
    internal class Atlas(val body: Bitmap, val outline: Bitmap?, val cell: Int)

    /**
     * Sized for two languages, so TextLang must have no more than two entries.
     */
    private val atlases = arrayOfNulls<Atlas>(2) // indexed by TextLang.ordinal
    private val tried = BooleanArray(2)
    private val glyphPaint by lazy { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }
    private val fallbackPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    private val src by lazy { Rect() }
    private val dst by lazy { RectF() }

    /** Edge color outlining body glyphs for legibility; 0 = off. Packed ARGB. */
    var outlineColor: Int = 0xE0000000.toInt()

    /** Inter-character spacing as a fraction of font size (0.05 = +5%). */
    var letterSpacing: Float = 0f

    /** Line step as a multiple of the font size. */
    var lineSpacing: Float = 1.5f

    /** Furigana (ruby) size as a fraction of the base glyph size. */
    var rubyScale: Float = 0.45f

    /** Whether a page-break marker lays out as a line break. */
    var pageBreakIsNewLine: Boolean = false

    /** Scale applied to small-size runs and ruby groups. */
    var smallScale: Float = 0.8f

    /** True when [lang]'s body atlas loaded (rich glyph rendering). */
    fun isAtlasAvailable(lang: TextLang): Boolean = atlas(lang) != null

    /**
     * Loads [langs]' atlases on the IO dispatcher, so later draws find them cached
     * instead of decoding on the calling thread.
     */
    suspend fun preload(langs: Array<TextLang>) = withContext(Dispatchers.IO) {
        // Each call fills the cache even when that language's atlas is missing.
        for (l in langs) atlas(l)
    }

    /**
     * Glyph count for typewriter reveal: each drawn char = 1; a ruby group = its
     * base length (its furigana is decoration of an already-counted base).
     */
    fun glyphCount(rich: RichText): Int {
        // This counts the same codes that layout numbers, so it equals TextLayout.glyphCount for
        // the same text.
        var n = 0
        for (item in rich.items) {
            when (item) {
                is TextItem.Run -> n += item.codes.size
                is TextItem.Ruby -> n += item.base.size
                else -> {}
            }
        }
        return n
    }

    /** Height [rich] takes when shaped by [layout] with the same arguments. */
    fun measureHeight(
        rich: RichText, lang: TextLang, maxWidth: Float, sizePx: Float,
        maxChars: Float = 0f, reflow: Reflow = Reflow.KEEP_ALL,
    ): Float = layout(rich, lang, maxWidth, sizePx, maxChars, reflow).height

    /**
     * Lay [rich] out (see [layout]) and draw it.
     * @param x,y top-left of the text block in canvas pixels. @param color fill ARGB.
     * @param visibleGlyphs typewriter reveal - draw only the first N glyphs.
     * @param outlineColor edge tint for this draw; 0 disables edging.
     * @return the laid-out height.
     */
    fun drawRich(
        canvas: Canvas, rich: RichText, lang: TextLang, x: Float, y: Float,
        maxWidth: Float, sizePx: Float, color: Int, visibleGlyphs: Int = Int.MAX_VALUE,
        outlineColor: Int = this.outlineColor, maxChars: Float = 0f, reflow: Reflow = Reflow.KEEP_ALL,
    ): Float {
        val l = layout(rich, lang, maxWidth, sizePx, maxChars, reflow)
        drawLayout(canvas, l, lang, x, y, color, visibleGlyphs, outlineColor)
        return l.height
    }

    /**
     * Shape [rich] into absolutely-positioned glyphs without touching a canvas - the
     * source of truth that [drawRich] paints and [measureHeight] reads.
     *
     * Lines wrap at [maxWidth]; when [maxChars] > 0 they are also capped at that many
     * full cells, with over-long paragraphs evened out by [MessageLayout.balancedCap].
     * [reflow] decides which authored line breaks are kept.
     */
    fun layout(
        rich: RichText, lang: TextLang, maxWidth: Float, sizePx: Float,
        maxChars: Float = 0f, reflow: Reflow = Reflow.KEEP_ALL,
    ): TextLayout {
        // Full-cell advance; codes below 0x100 advance half of it.
        val advFull = (1f + letterSpacing) * sizePx
        val lineH = sizePx * lineSpacing
        // Vertical slack above each line's glyphs; furigana sits in it.
        val padY = (lineH - sizePx).coerceAtLeast(0f)
        val rubyCell = sizePx * rubyScale

        // One atom of text layout: a run of ASCII letters/digits (kept contiguous),
        // a single other glyph, a ruby group with its [reading], or a break.
        class Chunk(
            val codes: IntArray,
            val reading: IntArray?,
            val scale: Float = 1f,
            val hardBreak: Boolean = false,
            /** Page-break marker; recorded in [TextLayout.pageBreaks]. */
            val pageBreak: Boolean = false,
        ) {
            val width: Float = run {
                var sum = 0f
                for (code in codes) sum += adv(code, advFull) * scale
                sum
            }
        }

        /** Width in full-cell units: codes below 0x100 count half a cell, others one. */
        fun csOf(k: Chunk): Float = k.codes.sumOf {
            // Cells ignore the chunk's scale, so small-size text uses as much of a character cap
            // as full-size text.
            if (it < 0x100) 0.5 else 1.0
        }.toFloat()

        val chunks = ArrayList<Chunk>()
        for (item in rich.items) when (item) {
            is TextItem.Run -> {
                // Any nonzero run size is drawn at smallScale.
                val s = if (item.size != 0) smallScale else 1f
                var i = 0
                val codes = item.codes
                while (i < codes.size) {
                    // ASCII letters and digits form one chunk, so wrapping never splits a word.
                    if (isWordChar(codes[i])) {
                        var j = i
                        while (j < codes.size && isWordChar(codes[j])) j++
                        chunks.add(Chunk(codes.copyOfRange(i, j), null, scale = s))
                        i = j
                    } else {
                        chunks.add(Chunk(intArrayOf(codes[i]), null, scale = s)); i++
                    }
                }
            }
            is TextItem.Ruby ->
                chunks.add(Chunk(item.base, item.reading, scale = if (item.size != 0) smallScale else 1f))
            TextItem.NewLine -> chunks.add(Chunk(IntArray(0), null, hardBreak = true))
            TextItem.PageBreak ->
                chunks.add(Chunk(IntArray(0), null, hardBreak = pageBreakIsNewLine, pageBreak = true))
            is TextItem.Wait -> {} // timing only, no glyphs
        }
        val glyphs = ArrayList<PlacedGlyph>()
        val rubies = ArrayList<PlacedRuby>()
        val pageBreaks = ArrayList<Int>() // glyph indices where each page break sits

        // For each hard break: true when it is kept as a line break, false when the
        // text around it is joined. Page breaks and KEEP_ALL always keep; JOIN_ALL
        // always joins; otherwise a break is kept only after sentence-ending
        // punctuation or before an opening bracket.
        val keepsBreak = BooleanArray(chunks.size)
        var prev = -1
        for ((i, k) in chunks.withIndex()) {
            if (k.hardBreak) {
                keepsBreak[i] = if (k.pageBreak || reflow == Reflow.KEEP_ALL) {
                    true
                } else if (reflow == Reflow.JOIN_ALL) {
                    false
                } else {
                    // prev is the last code before this break, even across earlier breaks. It
                    // starts at -1, so a break before any text is never a sentence end.
                    val sentenceEnd = prev in SENTENCE_END
                    // The look-ahead stops at the next break, so a break followed by another break
                    // never counts as opening a bracket.
                    val next = chunks.drop(i + 1).firstOrNull { it.codes.isNotEmpty() || it.hardBreak }
                    val opensBracket = next != null && next.codes.isNotEmpty() && next.codes[0] in OPENERS
                    sentenceEnd || opensBracket
                }
            } else if (k.codes.isNotEmpty()) {
                prev = k.codes.last()
            }
        }
        // Per-chunk cell cap. Each paragraph (text between kept breaks) longer than
        // [maxChars] gets a balanced common cap; a trailing lone hanging glyph does
        // not count toward its length.
        val lineCap = FloatArray(chunks.size) { maxChars }
        if (maxChars > 0f) {
            var s = 0
            while (s < chunks.size) {
                var e = s
                var total = 0f
                var lastCs = 0f
                var lastHang = false
                // A paragraph runs to the next kept break. Breaks that get joined stay inside it.
                while (e < chunks.size && !(chunks[e].hardBreak && keepsBreak[e])) {
                    val k = chunks[e]
                    if (k.codes.isNotEmpty()) {
                        lastCs = csOf(k); lastHang = k.codes.size == 1 && k.codes[0] in HANGING
                    }
                    total += csOf(k); e++
                }
                var visible = total
                // A trailing lone hanging glyph can overhang, so it is left out of the paragraph
                // length before balancing.
                if (lastHang) visible -= lastCs
                if (visible > maxChars) {
                    val cap = MessageLayout.balancedCap(visible, maxChars)
                    for (t in s until e) lineCap[t] = cap
                }
                // Skip the kept break chunk that ended this paragraph.
                s = e + 1
            }
        }

        // Next chunk at or after [s] that has glyphs, stopping at a kept break; -1 if none.
        fun nextContentIdx(s: Int): Int {
            for (t in s until chunks.size) {
                val k = chunks[t]
                if (k.hardBreak) { if (keepsBreak[t]) break } else if (k.codes.isNotEmpty()) return t
            }
            return -1
        }

        // Kinsoku look-ahead: true when the following chunk would wrap and start the
        // next line with a glyph that must not begin one, so the line breaks earlier.
        fun kinsokuBackoff(
            i: Int, lineW: Float, lineCs: Float, lineCap: Float, hangPending: Boolean,
        ): Boolean {
            val t = nextContentIdx(i + 1)
            if (t < 0) return false
            val next = chunks[t]
            val nextCs = csOf(next)
            // If the next chunk still fits by width and cap, it won't wrap, so no backoff is
            // needed.
            if (lineW + next.width <= maxWidth && (lineCap <= 0f || lineCs + nextCs <= lineCap + 0.01f)) return false
            // A hanging glyph that would itself overhang doesn't start the next line. The glyph
            // after it decides instead.
            if (next.codes.size == 1 && next.codes[0] in HANGING && !hangPending) {
                val after = nextContentIdx(t + 1)
                return after >= 0 && chunks[after].codes[0] in NO_LINE_START
            }
            return next.codes[0] in NO_LINE_START
        }

        var lineCs = 0f   // full cells used on this line
        var lineW = 0f    // pen x on this line
        var carried = 0f  // cells carried into the cap after a kinsoku backoff
        var hangPending = false  // a hanging glyph already overhangs this line's edge
        var row = 0
        var glyphIndex = 0
        for ((i, k) in chunks.withIndex()) {
            // Recorded before the hard-break check, so a page break that doesn't break the line
            // still marks the index of the glyph after it.
            if (k.pageBreak) pageBreaks.add(glyphIndex)
            if (k.hardBreak) {
                if (keepsBreak[i]) {
                    row++; carried = 0f; lineCs = 0f; lineW = 0f; hangPending = false
                }
                continue
            }
            val wcs = csOf(k)
            val wrapWidth = lineW + k.width > maxWidth
            val hardCap = lineCap[i]
            // A chunk pushed down by a kinsoku backoff adds its cells to this line's cap, never
            // beyond maxChars. Example: cap 9 and carried 1 gives 10 for the line.
            val wrapCap = if (hardCap > 0f) minOf(maxChars, hardCap + carried) else 0f
            // The 0.01 slack keeps a line that exactly reaches the cap from counting as over when
            // float sums drift.
            val overCap = wrapCap > 0f && lineCs + wcs > wrapCap + 0.01f
            val hanging = k.codes.size == 1 && k.codes[0] in HANGING && !hangPending
            // lineW > 0 means the first chunk on a line never wraps, even if it alone is wider
            // than maxWidth or the cap. No empty line is ever produced.
            if (lineW > 0f && (wrapWidth || overCap)) {
                // A lone hanging glyph may linger past the edge instead of wrapping.
                if (hanging) {
                    // Only one hanging glyph may overhang per line. The next overflow wraps,
                    // because hangPending disables `hanging`.
                    hangPending = true
                } else {
                    row++; carried = 0f; lineCs = 0f; lineW = 0f; hangPending = false
                }
            } else if (lineW > 0f && k.codes.isNotEmpty() && k.codes[0] !in NO_LINE_START &&
                kinsokuBackoff(i, lineW + k.width, lineCs + wcs, wrapCap, hangPending)
            ) {
                // Break now so the following no-line-start glyph stays with this chunk.
                row++; lineCs = 0f; lineW = 0f; carried = wcs; hangPending = false
            }
            lineCs += wcs
            // Example: sizePx 30 with lineSpacing 1.5 gives lineH 45 and padY 15, so row 2 tops
            // out at 2 * 45 + 15 = 105.
            val rtop = row * lineH + padY
            // Smaller glyphs sit on the same bottom as full-size ones.
            val glyphSize = k.scale * sizePx
            // Example: sizePx 30 with smallScale 0.8 gives a 24 px glyph whose top moves down 6
            // px, aligning its bottom with full-size glyphs.
            val top = sizePx - glyphSize + rtop
            val baseIndex = glyphIndex
            var pen = lineW
            for (code in k.codes) {
                val advance = adv(code, advFull) * k.scale
                glyphs.add(PlacedGlyph(code, pen, top, glyphSize, advance, glyphIndex))
                pen += advance
                glyphIndex++
            }
            // Furigana is centered over the base's laid-out width, above the line.
            val rt = k.reading
            if (rt != null && rt.isNotEmpty()) {
                var rubyW = 0f
                for (code in rt) rubyW += if (code < 0x100) rubyCell / 2 else rubyCell
                // The furigana row sits one rubyCell above the line top, lifted a further 5% of
                // padY. With sizePx 30 that is 13.5 + 0.75 px above it.
                val rtTop = rtop - rubyCell - 0.05f * padY
                // When the reading is wider than the base, rx starts left of the base and the
                // furigana spills over both sides.
                var rx = lineW + (pen - lineW - rubyW) / 2f
                for (code in rt) {
                    rubies.add(PlacedRuby(code, rx, rtTop, baseIndex))
                    rx += if (code < 0x100) rubyCell / 2 else rubyCell
                }
            }
            lineW = pen
        }
        // Zero lines only when there are no glyphs and no kept break. A kept break that leaves an
        // empty last line still counts it.
        val lineCount = if (glyphs.isEmpty() && row == 0) 0 else row + 1
        return TextLayout(
            glyphs, rubies, sizePx, lineCount * lineH, lineCount, glyphIndex, lineW,
            glyphs.lastOrNull()?.top ?: (row * lineH + padY), pageBreaks,
        )
    }

    /**
     * Draw a [TextLayout] previously built by [layout]. Pure rendering - no shaping -
     * so it is cheap to call every typewriter frame against a cached layout.
     * @param x,y top-left of the text block in canvas pixels. @param color fill ARGB.
     * @param outlineColor edge tint; 0 disables edging.
     */
    fun drawLayout(
        canvas: Canvas, layout: TextLayout, lang: TextLang,
        x: Float, y: Float, color: Int, visibleGlyphs: Int = Int.MAX_VALUE,
        outlineColor: Int = this.outlineColor,
    ) {
        val fontAtlas = atlas(lang)
        val rubyCell = layout.sizePx * rubyScale
        // With edging, pass 0 draws the outline tint and pass 1 the fill on top.
        val passes = if (outlineColor != 0) 2 else 1
        for (pass in 0 until passes) {
            // Edge pass first, under the fill pass.
            val outline = passes == 2 && pass == 0
            val tint = if (outline) outlineColor else color
            for (p in layout.glyphs) {
                // The glyph index rises through the list, so the first hidden glyph ends this
                // pass.
                if (p.index >= visibleGlyphs) break // list is in glyph order, so no more fit
                drawGlyph(canvas, fontAtlas, lang, p.code, x + p.x, y + p.top, p.size, tint, outline)
            }
            for (r in layout.rubies) {
                // A furigana group shows as soon as its first base glyph is revealed.
                if (r.baseIndex < visibleGlyphs) {
                    drawGlyph(canvas, fontAtlas, lang, r.code, x + r.x, y + r.top, rubyCell, tint, outline)
                }
            }
        }
    }

    /** A shaped glyph in pixels relative to the layout origin (0,0). */
    class PlacedGlyph(val code: Int, val x: Float, val top: Float, val size: Float,
                      /** Pen advance after this glyph. */
                      val advance: Float, val index: Int)

    /** A furigana glyph; [baseIndex] is the [PlacedGlyph.index] of the first base glyph it belongs to. */
    class PlacedRuby(val code: Int, val x: Float, val top: Float, val baseIndex: Int)

    /**
     * Shaped layout: [glyphs]/[rubies] in pixels relative to the layout origin (0,0),
     * plus the [height]/[lineCount]/[glyphCount] metrics it derives. Immutable and
     * safe to cache; the typewriter reveal filters it at draw time.
     */
    class TextLayout(
        val glyphs: List<PlacedGlyph>,
        val rubies: List<PlacedRuby>,
        val sizePx: Float,
        val height: Float,
        val lineCount: Int,
        val glyphCount: Int,
        /** Pen X after the last laid-out glyph (0 when empty). */
        val endX: Float,
        /** Top of the last laid-out glyph, or of the current line when empty. */
        val endY: Float,
        /** Glyph indices (= [PlacedGlyph.index] space) where each page break sits, in text order. */
        val pageBreaks: List<Int>,
    ) {
        /** Pen position (x, line top) after [visibleGlyphs] glyphs are revealed. */
        fun cursorAfter(visibleGlyphs: Int): Pair<Float, Float> {
            // After everything is revealed, the pen is at the layout end, which covers an empty
            // layout too.
            if (visibleGlyphs >= glyphs.size) return endX to endY
            if (visibleGlyphs <= 0) return (glyphs.firstOrNull()?.x ?: 0f) to
                (glyphs.firstOrNull()?.top ?: endY)
            // Example: three glyphs revealed puts the cursor at the third glyph's x plus its
            // advance.
            val g = glyphs[visibleGlyphs - 1]
            return (g.x + g.advance) to g.top
        }

        /**
         * Content height revealed by [visibleGlyphs] glyphs (zero before the first
         * glyph shows; the full [height] once everything has).
         */
        fun revealedHeight(visibleGlyphs: Int): Float = when {
            // Height grows to the bottom of the last revealed glyph, capped at the full height.
            visibleGlyphs <= 0 || glyphs.isEmpty() -> 0f
            visibleGlyphs >= glyphs.size -> height
            else -> (glyphs[visibleGlyphs - 1].top + glyphs[visibleGlyphs - 1].size)
                .coerceAtMost(height)
        }
    }

    private fun drawGlyph(c: Canvas, atlas: Atlas?, lang: TextLang, code: Int, x: Float, top: Float, size: Float, color: Int, outline: Boolean) {
        // Half- and full-width spaces draw nothing.
        if (code == 0x20 || code == 0x8140) return
        var cell = Wa2FontMap.cellOf(code)
        // Codes with no font cell are not drawn, but layout still advances past them.
        if (cell < 0) return
        if (lang == TextLang.CN) {
            // Chinese text maps the font cell through the decoder's table into the Chinese sheet's
            // layout.
            cell = decoder.cnTable.atlasCell(cell)
        }
        if (atlas == null) {
            val s = decoder.char(code, lang)
            fallbackPaint.color = color
            fallbackPaint.textSize = 0.92f * size
            if (outline) {
                fallbackPaint.style = Paint.Style.STROKE
                fallbackPaint.strokeWidth = 0.12f * size
            } else {
                fallbackPaint.style = Paint.Style.FILL
            }
            // The baseline sits 0.86 of the glyph size below the top, roughly matching atlas glyph
            // placement.
            c.drawText(s, x, top + 0.86f * size, fallbackPaint)
            return
        }
        // With no outline atlas, the edge pass draws nothing for atlas glyphs.
        val bitmap = if (outline) atlas.outline ?: return else atlas.body
        val sx = Wa2FontMap.cellX(cell, atlas.cell); val sy = Wa2FontMap.cellY(cell, atlas.cell)
        src.set(sx, sy, sx + atlas.cell, sy + atlas.cell)
        // The glyph em spans CELL_EM of the cell, starting CELL_ORIGIN into it.
        val scale = size / (CELL_EM * atlas.cell)
        // Worked example: with a 40 px atlas cell and sizePx 24, scale = 24 / (0.75 * 40) = 0.8,
        // so the cell is drawn 32 px square, shifted up and left by 0.1 * 40 * 0.8 = 3.2 px. This
        // puts the glyph em at (x, top).
        val off = CELL_ORIGIN * atlas.cell * scale
        val dx = x - off
        val dy = top - off
        val extent = atlas.cell.toFloat() * scale
        dst.set(dx, dy, dx + extent, dy + extent)
        glyphPaint.color = color
        c.drawBitmap(bitmap, src, dst, glyphPaint)
    }

    /** Atlas for [lang], loaded once: `fon/` for Chinese, `fnt/` otherwise. */
    @Synchronized
    internal fun atlas(lang: TextLang): Atlas? {
        val i = lang.ordinal
        // `tried` caches a failed or missing load too, so the asset is read at most once per
        // language. The method is synchronized, so a preload on the IO dispatcher and a draw never
        // load the same atlas twice.
        if (!tried[i]) {
            atlases[i] = loadAtlas(if (lang == TextLang.CN) "fon" else "fnt")
            tried[i] = true
        }
        return atlases[i]
    }

    /**
     * Load [dir]'s atlas pair. A missing body atlas yields null, so [drawGlyph]
     * falls back to the system font; the outline atlas is optional.
     */
    private fun loadAtlas(dir: String): Atlas? = try {
        val body = assets.read(dir, BODY_ATLAS)
            ?.let { alphaBitmap(TgaDecoder.decodeIndexed(it)) }
        if (body == null) {
            Log.w(TAG, "$dir/$BODY_ATLAS missing; using system font")
            null
        } else {
            val outline = assets.read(dir, OUTLINE_ATLAS)
                ?.let { alphaBitmap(TgaDecoder.decodeIndexed(it)) }
            // The sheet is 80 cells wide.
            Atlas(body, outline, body.width / 80)
        }
    } catch (e: Exception) {
        Log.w(TAG, "failed to load $dir atlas", e)
        null
    }

    companion object {
        private const val TAG = "GlyphAtlasText"
        /** Body-font glyph sheet. */
        const val BODY_ATLAS = "本体80.tga"
        /** Outline-font glyph sheet, drawn under the body for edging. */
        const val OUTLINE_ATLAS = "\u888b\u5f7180.tga"
        private const val CELL_EM = 0.75f
        private const val CELL_ORIGIN = 0.1f

        private fun alphaBitmap(img: IndexedImage): Bitmap {
            // Only each palette entry's alpha byte is kept. The ALPHA_8 bitmap takes its color
            // from the paint at draw time.
            val alpha = ByteArray(256) { (img.palette[it] ushr 24).toByte() }
            val idx = img.indices
            // Indices are signed bytes, so `and 0xff` maps them to palette slots 0..255.
            val px = ByteArray(idx.size) { alpha[idx[it].toInt() and 0xff] }
            val bmp = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ALPHA_8)
            // Copy row-by-row when rowBytes is wider than width: copyPixelsFromBuffer
            // expects rowBytes*height bytes.
            if (bmp.rowBytes == img.width) {
                bmp.copyPixelsFromBuffer(ByteBuffer.wrap(px))
            } else {
                // Each source row is copied to the start of its stride-wide row, and the padding
                // stays zero.
                val stride = bmp.rowBytes
                val padded = ByteArray(stride * img.height)
                for (row in 0 until img.height) {
                    System.arraycopy(px, row * img.width, padded, row * stride, img.width)
                }
                bmp.copyPixelsFromBuffer(ByteBuffer.wrap(padded))
            }
            return bmp
        }

        /** Punctuation and closing brackets allowed to hang past the line edge instead of wrapping. */
        internal val HANGING: Set<Int> = setOf(
            0x8141, 0x8142, 0x8143, 0x8144, 0x8145, 0x8146, 0x8147, 0x8148,
            0x8149, 0x8163, 0x8164, 0x8166, 0x8168, 0x816A, 0x816C, 0x816E,
            0x8170, 0x8172, 0x8174, 0x8176, 0x8178, 0x817A, 0x815B, 0x8160,
            ','.code, '.'.code, '!'.code, '?'.code,
        )

        /** Glyphs that must not start a line (kinsoku): the hanging set plus small kana and iteration marks. */
        internal val NO_LINE_START: Set<Int> = HANGING + setOf(
            0x829F, 0x82A1, 0x82A3, 0x82A5, 0x82A7, 0x82C1, 0x82E1, 0x82E3,
            0x82E5, 0x82EC, 0x8340, 0x8342, 0x8344, 0x8346, 0x8348, 0x8362,
            0x8383, 0x8385, 0x8387, 0x838E, 0x8395, 0x8396,
            0x8152, 0x8153, 0x8154, 0x8155, 0x8156, 0x8158, 0x8159,
        )

        /** Sentence-ending punctuation and closing brackets: a break after one is a paragraph end. */
        private val SENTENCE_END: Set<Int> = setOf(
            0x8142, 0x8148, 0x8149, 0x8163, 0x8164, 0x8176, 0x8178, 0x816A,
            0x816E, 0x8172, 0x8174, 0x817A, 0x8168, 0x8166,
            '.'.code, '!'.code, '?'.code,
        )

        /** Opening brackets: a break before one is a paragraph end. */
        private val OPENERS: Set<Int> = setOf(0x8175, 0x8177, 0x8169, 0x816D, 0x8171, 0x8173, 0x8179, 0x8167, 0x8165)

        /** ASCII letters and digits, which are kept together as one word run. */
        private fun isWordChar(code: Int): Boolean = when (code) {
            in '0'.code..'9'.code, in 'A'.code..'Z'.code, in 'a'.code..'z'.code -> true
            else -> false
        }

        /** Advance of [code]: half of [full] for single-byte codes, [full] otherwise. */
        internal fun adv(code: Int, full: Float): Float = if (code < 0x100) full / 2f else full
    }
}
