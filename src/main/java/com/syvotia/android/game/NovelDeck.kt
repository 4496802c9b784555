/*
 * Turns each dialogue line into a DeckParagraph for the novel text deck inside an AdvFrame, and
 * measures its full and partly revealed heights. Every geometry field is fixed at construction
 * from the frame and its scale. paragraph calls build with sentence reflow and rebuilds with
 * JOIN_ALL when the stacked blocks are taller than avail. Bilingual lines become two columns or a
 * CN-over-JP stack, depending on frame.bothMode. height adds the name row to the text height, and
 * overflows sums those heights for fully revealed lines plus paraGap between them.
 */
package com.syvotia.android.game

import com.syvotia.android.bridge.TextPainter
import com.syvotia.android.data.DisplayLang
import com.syvotia.core.engine.DialogueLine
import com.syvotia.core.text.DeckLayout
import com.syvotia.core.text.MessageLayout
import com.syvotia.core.text.Reflow
import com.syvotia.core.text.TextLang

import kotlin.math.max

/**
 * Lays out dialogue lines as paragraphs of the novel text deck inside [frame] and measures them.
 */
internal class NovelDeck(
    val painter: TextPainter, val lang: DisplayLang,
    val textScale: Float, val frame: AdvFrame,
) {
    val stageScale = frame.scale
    /**
     * Combines the user text scale with the stage scale; for example, textScale 1.2 and stageScale
     * 0.5 give 0.6.
     */
    val scale = textScale * stageScale
    val pad = 22f * stageScale
    val left = frame.left + pad
    val width = frame.width - pad * 2
    val textTop = DeckText.textTop(frame.top, pad)
    val avail = DeckText.avail(frame.bottom, pad, textTop)
    val gap = 6f * stageScale
    val paraGap = stageScale * 18f
    /**
     * Uses the same 0.8 factor that build passes to nameBlocks, multiplied by 1.3.
     */
    val nameH = MessageLayout.NAME_PX * scale * 0.8f * 1.3f
    val colW = MessageLayout.novelColumnWidth(width, scale)

    private fun build(l: DialogueLine, visJp: Int, visCn: Int, reflow: Reflow): DeckParagraph {
        val names = nameBlocks(l, lang, 0.8f * scale)
        // An empty CN string counts as missing, so that line falls back to JP in every mode.
        val cn = l.cn?.takeUnless { it.isEmpty }
        if (lang == DisplayLang.BOTH && cn != null) {
            if (frame.bothMode == DeckLayout.BothMode.TWO_COL) {
                // Column paragraphs carry no blocks, so every measuring method checks cols before
                // blocks.
                return DeckParagraph(names, emptyList(), novelColumns(l, lang, scale, width, visJp, visCn))
            }
            // Stacked bilingual paragraph: CN above JP at a smaller size.
            val size = 26f * scale
            val lineCap = DeckLayout.lineCap(width, size, stageScale)
            return DeckParagraph(
                names,
                listOf(
                    Block(cn, TextLang.CN, size, TEXT_COLOR, visCn, lineCap, reflow),
                    Block(l.jp, TextLang.JP, size, TEXT_COLOR, visJp, lineCap, reflow),
                ),
                null,
            )
        }
        val size = scale * MessageLayout.MAIN_PX
        val lineCap = DeckLayout.lineCap(width, size, stageScale)
        // CN is used only when the language is CN and the text exists; any other case, including
        // BOTH without CN, shows JP.
        val block = if (lang == DisplayLang.CN && cn != null) {
            Block(cn, TextLang.CN, size, TEXT_COLOR, visCn, lineCap, reflow)
        } else {
            Block(l.jp, TextLang.JP, size, TEXT_COLOR, visJp, lineCap, reflow)
        }
        return DeckParagraph(names, listOf(block), null)
    }

    /** Sentence-wise layout, falling back to joining everything when that is taller than the deck. */
    fun paragraph(l: DialogueLine, visJp: Int, visCn: Int): DeckParagraph {
        val p = build(l, visJp, visCn, Reflow.SENTENCE)
        // Column paragraphs skip the height check, so they never take the JOIN_ALL fallback.
        if (p.cols != null) return p
        // The JOIN_ALL rebuild is returned without being measured, even if it is still taller than
        // avail.
        return if (measureBlocks(painter, p.blocks, width, gap) <= avail) p
        else build(l, visJp, visCn, Reflow.JOIN_ALL)
    }

    fun textHeight(p: DeckParagraph): Float =
        if (p.cols != null) {
            // The columns sit side by side, so the taller column decides the height.
            max(measureBlock(painter, p.cols.first, colW), measureBlock(painter, p.cols.second, colW))
        } else {
            measureBlocks(painter, p.blocks, width, gap)
        }

    fun height(p: DeckParagraph): Float = (if (p.names.isNotEmpty()) nameH else 0f) + textHeight(p)

    fun revealedHeight(p: DeckParagraph): Float {
        // The name row is counted in full whenever names exist, however little text is revealed.
        val nameHeight = if (p.names.isNotEmpty()) nameH else 0f
        val text = if (p.cols != null) {
            val first = p.cols.first
            val second = p.cols.second
            max(
                painter.measureRevealedHeight(
                    first.rich, first.lang, colW, first.size, first.visible, first.maxChars, first.reflow,
                ),
                painter.measureRevealedHeight(
                    second.rich, second.lang, colW, second.size, second.visible, second.maxChars, second.reflow,
                ),
            )
        } else if (p.blocks.size == 2) {
            // Exactly two blocks means the stacked bilingual layout that build makes; any other
            // count is measured as plain blocks.
            val blocks = p.blocks
            val top = blocks[0]
            val bottom = blocks[1]
            // Passes the top block's full height and the gap, with both revealed heights and the
            // bottom block's visible count, so the bottom's position can depend on how much of it
            // is shown.
            DeckText.stackedRevealedHeight(
                measureBlock(painter, top, width),
                gap,
                painter.measureRevealedHeight(
                    top.rich, top.lang, width, top.size, top.visible, top.maxChars, top.reflow,
                ),
                painter.measureRevealedHeight(
                    bottom.rich, bottom.lang, width, bottom.size, bottom.visible, bottom.maxChars, bottom.reflow,
                ),
                bottom.visible,
            )
        } else {
            measureRevealedBlocks(painter, p.blocks, width, gap)
        }
        return nameHeight + text
    }

    /** Whether the fully revealed page is taller than the deck. */
    fun overflows(page: List<DialogueLine>): Boolean =
        page.sumOf { height(paragraph(it, Int.MAX_VALUE, Int.MAX_VALUE)).toDouble() } +
            paraGap * (page.size - 1) > avail
}
