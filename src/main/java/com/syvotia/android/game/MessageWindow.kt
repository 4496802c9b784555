/*
 * Draws the dialogue text on a Compose Canvas through the engine's TextPainter, either as an
 * adventure message window (AdvWindow) or as a full-screen novel page (NovelPage). Each
 * DialogueLine becomes Blocks that depend on the display language: one block, a
 * Chinese-over-Japanese pair, or side-by-side columns. Blocks are measured with the same wrap
 * settings used to draw them, then fitted to the available height by moving to looser reflow
 * modes, and finally scrolled. During each draw pass, AdvWindow and the framed novel deck write
 * the window, Japanese text and pill geometry into an AdvHitBox, and read their scroll offset back
 * from it through resolveScrollY. The frame outline, name tab and rim pills share drawing helpers,
 * and the outline is cut around the tab and pills.
 */
package com.syvotia.android.game

import android.graphics.Paint
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

import com.syvotia.android.bridge.TextPainter
import com.syvotia.android.data.DisplayLang
import com.syvotia.android.ui.Wa2Colors
import com.syvotia.core.engine.DialogueLine
import com.syvotia.core.text.BilingualTextDecoder
import com.syvotia.core.text.DeckLayout
import com.syvotia.core.text.MessageLayout
import com.syvotia.core.text.Reflow
import com.syvotia.core.text.TextLang

/**
 * The adventure message window and the novel page, drawn with the engine's
 * TextPainter.
 */
// Bilingual policy: Chinese is the primary line; Japanese is the faded, smaller secondary.
internal val TEXT_COLOR = Wa2Colors.Text.toArgb()
/**
 * Used for the Japanese secondary line and the secondary Japanese name in BOTH mode.
 */
private val SECONDARY_COLOR = Color(0xFFC9D6EA).toArgb()
/**
 * Every speaker name block gets this colour, whatever its language.
 */
private val NAME_COLOR = Wa2Colors.Name.toArgb()
// One shared decoder for comparing speaker names.
private val NAME_DECODER by lazy { BilingualTextDecoder() }
/**
 * One Paint is shared by every pill label, and drawPillLabel rewrites its textSize on each call,
 * so the size it holds belongs to the last label drawn.
 */
private val PILL_LABEL_PAINT by lazy {
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Wa2Colors.Text.toArgb()
        textAlign = Paint.Align.LEFT
    }
}
/**
 * The same gold is used for the AI pill border and both of its sparkles.
 */
private val AI_PILL_GOLD = Color(0xFFFFC870)

/** Side-by-side CN / JP columns; null unless BOTH mode and the line has Chinese text. */
private fun twoColumns(
    line: DialogueLine,
    lang: DisplayLang,
    sizePx: Float,
    maxChars: Float,
    visJp: Int,
    visCn: Int,
    reflow: Reflow = Reflow.SENTENCE,
): Pair<Block, Block>? {
    if (lang != DisplayLang.BOTH) return null
    // An empty Chinese text counts as missing, so a Japanese-only line never gets an empty left
    // column.
    val cn = line.cn?.takeIf { !it.isEmpty } ?: return null
    // Both columns use the same size and the primary colour, unlike the stacked BOTH blocks in
    // blocksFor, where Japanese is smaller and faded; callers usually replace maxChars and reflow
    // with copy.
    return Block(cn, TextLang.CN, sizePx, TEXT_COLOR, visCn, maxChars, reflow) to
        Block(line.jp, TextLang.JP, sizePx, TEXT_COLOR, visJp, maxChars, reflow)
}

/** Draws one block and returns the height it used. */
private fun DrawScope.drawBlock(
    painter: TextPainter,
    b: Block,
    x: Float,
    y: Float,
    width: Float,
): Float =
    painter.draw(
        drawContext.canvas.nativeCanvas,
        b.rich,
        b.lang,
        x,
        y,
        width,
        b.size,
        b.color,
        visible = b.visible,
        maxChars = b.maxChars,
        reflow = b.reflow,
    )

/** Height of a laid-out block, using the same wrap as the draw. */
internal fun measureBlock(painter: TextPainter, b: Block, width: Float): Float =
    painter.measureHeight(b.rich, b.lang, width, b.size, b.maxChars, b.reflow)

/**
 * The dialogue blocks for [line] in [lang]. Without an explicit [defaultReflow], a line
 * that fits within the soft line cap breaks at sentences, otherwise anywhere.
 */
private fun blocksFor(
    line: DialogueLine,
    lang: DisplayLang,
    scale: Float,
    width: Float,
    visJp: Int,
    visCn: Int,
    defaultReflow: Reflow? = null,
): List<Block> {
    // As in twoColumns, empty Chinese text counts as missing.
    val cn = line.cn?.takeIf { !it.isEmpty }
    val baseSize = scale * MessageLayout.MAIN_PX
    // The cap is derived from the wrap width and the base glyph size, bounded by SINGLE_MAX_CHARS;
    // only the CN-only and JP-only blocks below receive it.
    val lineCap = MessageLayout.lineCap(width, baseSize, MessageLayout.SINGLE_MAX_CHARS)
    // An explicit defaultReflow always wins; otherwise a cap of 30 picks SENTENCE and a cap of 40
    // picks KEEP_ALL.
    val reflow = defaultReflow ?: if (lineCap < 33.99f) Reflow.SENTENCE else Reflow.KEEP_ALL
    // CN and BOTH modes take this branch only when Chinese text exists, so CN mode on a line
    // without Chinese falls through and shows the Japanese text.
    return if (lang != DisplayLang.JP && cn != null) {
        if (lang == DisplayLang.CN) {
            // CN mode gives one Chinese block at base size, capped at lineCap.
            listOf(Block(cn, TextLang.CN, baseSize, TEXT_COLOR, visCn, lineCap, reflow))
        } else {
            // BOTH mode stacks Chinese at base size over Japanese at SECONDARY_PX in the faded
            // colour; neither passes lineCap, so both keep Block's default maxChars.
            listOf(
                Block(cn, TextLang.CN, baseSize, TEXT_COLOR, visCn, reflow = reflow),
                Block(line.jp, TextLang.JP, scale * MessageLayout.SECONDARY_PX, SECONDARY_COLOR, visJp, reflow = reflow),
            )
        }
    } else {
        // JP mode, or any line with no Chinese text, gives one Japanese block at base size.
        listOf(Block(line.jp, TextLang.JP, baseSize, TEXT_COLOR, visJp, lineCap, reflow))
    }
}

/**
 * Speaker name blocks. In BOTH mode the Japanese name is shown as a smaller secondary
 * reading, and dropped when it is the same name as the Chinese one.
 */
fun nameBlocks(
    line: DialogueLine,
    lang: DisplayLang,
    scale: Float,
    decoder: BilingualTextDecoder = NAME_DECODER,
): List<Block> {
    // Empty speaker names count as missing, so a line with neither name gets an empty list and no
    // name row.
    val jp = line.speakerJp?.takeIf { !it.isEmpty }
    val cn = line.speakerCn?.takeIf { !it.isEmpty }
    return when (lang) {
        // JP mode never falls back to the Chinese name.
        DisplayLang.JP -> listOfNotNull(
            jp?.let { Block(it, TextLang.JP, scale * MessageLayout.NAME_PX, NAME_COLOR, Int.MAX_VALUE) },
        )
        // CN mode falls back to the Japanese name, and the block's language follows the text it
        // actually shows, so the fallback is shaped as Japanese.
        DisplayLang.CN -> listOfNotNull(
            (cn ?: jp)?.let { Block(it, if (cn != null) TextLang.CN else TextLang.JP, scale * MessageLayout.NAME_PX, NAME_COLOR, Int.MAX_VALUE) },
        )
        // Compare both the raw codes and the decoded plain text.
        DisplayLang.BOTH -> {
            // Needs both names present; a match of either the encoded base codes or the trimmed
            // decoded text counts as the same name.
            val same = cn != null && jp != null &&
                (cn.baseCodes().contentEquals(jp.baseCodes()) ||
                 decoder.toPlain(cn, TextLang.CN).trim() ==
                 decoder.toPlain(jp, TextLang.JP).trim())
            // Chinese comes first; Japanese follows at a fixed 18.75 × scale, or stands alone when
            // there is no Chinese name. Int.MAX_VALUE shows names whole at once.
            listOfNotNull(
                cn?.let { Block(it, TextLang.CN, scale * MessageLayout.NAME_PX, NAME_COLOR, Int.MAX_VALUE) },
                jp.takeIf { !same }?.let { Block(it, TextLang.JP, scale * 18.75f, SECONDARY_COLOR, Int.MAX_VALUE) },
            )
        }
    }
}

/** Stacks [blocks] from [y0], separated by [gap]; returns the total height used. */
private fun DrawScope.drawBlocks(
    painter: TextPainter,
    blocks: List<Block>,
    x: Float,
    y0: Float,
    width: Float,
    gap: Float,
): Float {
    // Each block's top is the running y, and the height the painter returns moves y down for the
    // next one.
    val canvas = drawContext.canvas
    // The gap goes only between blocks, so two blocks of 40 and 30 with gap 8 use 78.
    var y = y0
    blocks.forEachIndexed { i, b ->
        if (i > 0) y += gap
        y += painter.draw(
            canvas.nativeCanvas, b.rich, b.lang, x, y, width, b.size, b.color,
            visible = b.visible, maxChars = b.maxChars, reflow = b.reflow,
        )
    }
    // The returned value is the total height used, not the final y; callers add it to their own
    // cursor.
    return y - y0
}

/** Total stacked height of [blocks]. */
internal fun measureBlocks(
    painter: TextPainter,
    blocks: List<Block>,
    width: Float,
    gap: Float,
): Float =
    blocks.mapIndexed { i, b ->
        painter.measureHeight(b.rich, b.lang, width, b.size, b.maxChars, b.reflow) + if (i > 0) gap else 0f
    }.sum()

/**
 * Height revealed so far: stops at the first block that has not started revealing,
 * and after the first block that is not fully revealed.
 */
internal fun measureRevealedBlocks(
    painter: TextPainter,
    blocks: List<Block>,
    width: Float,
    gap: Float,
): Float {
    // Revealed height is used to keep the newest revealed text in view while a scrollable line is
    // still appearing.
    var h = 0f
    var strips = 0
    for (b in blocks) {
        // A block with no visible glyphs ends the sum, so later blocks add nothing.
        if (b.visible <= 0) break
        val bh = painter.measureRevealedHeight(
            b.rich, b.lang, width, b.size, b.visible, b.maxChars, b.reflow,
        )
        // A block whose revealed part has no height also ends the sum, and no gap is added for it.
        if (bh <= 0f) break
        // The post-increment adds a gap only before the second and later strips that are actually
        // counted.
        if (strips++ > 0) h += gap
        h += bh
        // A partly revealed block is the last one counted. In BOTH mode, a Chinese block of 20
        // glyphs with 12 visible stops here, so the Japanese block below adds nothing.
        if (b.visible < painter.glyphCount(b.rich)) break
    }
    return h
}

/** Alpha of the blinking wait mark. */
@Composable
private fun rememberBlink(): Float {
    // Alpha swings from 0.25 to 1 over 600 ms and reverses back, forever, for as long as the
    // caller stays composed.
    val transition = rememberInfiniteTransition(label = "blink")
    val alpha by transition.animateFloat(
        0.25f,
        1f,
        infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "blinkAlpha",
    )
    return alpha
}

/** The downward triangle shown while waiting for input. */
private fun DrawScope.drawWaitMark(x: Float, y: Float, s: Float, alpha: Float) {
    // Top edge runs from x − s to x + s at y − 0.6s, with the apex at y + 0.6s, so the mark is 2s
    // wide and 1.2s tall, centred on (x, y).
    val path = Path().apply {
        moveTo(x - s, y - 0.6f * s)
        lineTo(x + s, y - 0.6f * s)
        lineTo(x, y + 0.6f * s)
        close()
    }
    drawPath(path, Wa2Colors.Accent.copy(alpha = alpha))
}

/**
 * Draws a pill-shaped track and a thumb whose size and position follow the scroll state; callers
 * draw it only when maxScroll exceeds half a pixel.
 */
private fun DrawScope.drawAdvScrollbar(
    centerX: Float,
    trackTop: Float,
    trackBottom: Float,
    barWidth: Float,
    avail: Float,
    contentHeight: Float,
    scrollY: Float,
    maxScrollPx: Float,
) {
    val trackH = trackBottom - trackTop
    // Nothing is drawn for a track 8 px or shorter, for empty content, or when there is nothing to
    // scroll.
    if (trackH <= 8f || contentHeight <= 0f || maxScrollPx <= 0f) return
    val half = 0.5f * barWidth
    val barLeft = centerX - half
    val radius = CornerRadius(half)
    drawRoundRect(Wa2Colors.AccentDim.copy(alpha = 0.28f), Offset(barLeft, trackTop), Size(barWidth, trackH), radius)
    // The thumb share is the visible fraction with a floor of 20%. Avail 200 over content 500
    // gives 0.4, so a 100 px track gets a 40 px thumb.
    val thumbH = ((avail / contentHeight).coerceIn(0.2f, 1f) * trackH).coerceAtMost(trackH)
    // The thumb slides over the track's free length in proportion to scrollY / maxScroll. With a
    // 100 px track and a 40 px thumb, scrollY 150 of 300 puts the thumb top 30 px down.
    val thumbTop = trackTop + (trackH - thumbH) * (scrollY / maxScrollPx).coerceIn(0f, 1f)
    drawRoundRect(Wa2Colors.Accent.copy(alpha = 0.65f), Offset(barLeft, thumbTop), Size(barWidth, thumbH), radius)
}

/**
 * Adventure window for one line. Geometry comes from [frame] when given, otherwise from
 * MessageLayout fractions of the canvas. The text takes one of three layouts: a stacked CN/JP pair
 * (frame in STACKED mode), side-by-side columns (other BOTH lines with Chinese), or plain blocks.
 */
@Composable
fun AdvWindow(
    painter: TextPainter,
    line: DialogueLine,
    lang: DisplayLang,
    visibleJp: Int,
    visibleCn: Int,
    waiting: Boolean,
    opacity: Float,
    textScale: Float,
    modifier: Modifier,
    hitBox: AdvHitBox? = null,
    frame: AdvFrame? = null,
) {
    // Without a caller's hit box, a private one is remembered, so scroll state still survives
    // recomposition.
    val box = hitBox ?: remember { AdvHitBox() }
    // Geometry is cleared when the hit box leaves composition or is replaced.
    DisposableEffect(box) {
        onDispose { box.clearGeometry() }
    }
    val blink = rememberBlink()
    Canvas(modifier) {
        // Every pass syncs the line, then resets the per-frame rects; a pill or text box that this
        // frame does not set stays null instead of keeping the previous line's value.
        box.syncLine(line, lang, textScale)
        box.jp = null
        box.voiceRect = null
        box.aiRect = null
        box.frameMode = frame != null
        box.minTolPx = 12.dp.toPx()
        // stageScale sizes the chrome (padding, strokes, radii), while scale adds the user's
        // textScale for glyphs only.
        val stageScale = frame?.scale ?: (size.height / MessageLayout.STAGE_H)
        val scale = stageScale * textScale
        val cn = line.cn
        // Counts as bilingual only in BOTH mode with non-empty Chinese; this moves the frameless
        // window top through advTop.
        val bilingual = lang == DisplayLang.BOTH && cn != null && !cn.isEmpty
        // The stacked layout is only used inside a frame, never in the frameless window.
        val stacked = frame != null && bilingual && frame.bothMode == DeckLayout.BothMode.STACKED
        val left = frame?.left ?: (size.width * MessageLayout.ADV_LEFT)
        val right = frame?.right ?: (size.width * MessageLayout.ADV_RIGHT)
        val top = frame?.top ?: (size.height * MessageLayout.advTop(textScale, bilingual))
        val bottom = frame?.bottom ?: (size.height * MessageLayout.ADV_BOTTOM)
        val pad = stageScale * MessageLayout.ADV_PAD
        box.windowRect = Rect(left, top, right, bottom)
        drawRoundRect(
            Color(0xFF0A1428).copy(alpha = opacity),
            Offset(left, top),
            Size(right - left, bottom - top),
            CornerRadius(14f * stageScale),
        )
        val textTop = DeckText.textTop(top, pad)
        // showsRimAi decides from whether the Japanese text is empty and whether a frame is
        // present.
        val showsRimAi = AdvPills.showsRimAi(line.jp.isEmpty, frame != null)
        val hasVoice = line.ref.voice != null
        val rimRight = right - pad
        val names = nameBlocks(line, lang, scale)
        // Name widths are estimated as glyph count × glyph size; fitNameplate turns them into how
        // many name parts fit, a glyph shrink factor and whether the AI pill uses its short form.
        val fit = if (names.isEmpty()) {
            null
        } else {
            AdvPills.fitNameplate(
                left + pad,
                names.map { painter.glyphCount(it.rich) * it.size },
                pad,
                stageScale,
                rimRight,
                showsRimAi,
                hasVoice,
            )
        }
        // Pills are laid out after the nameplate fit, because that fit's shortAi flag is passed in
        // here.
        val pills = AdvPills.layout(
            rimRight, top, textTop, stageScale, showsRimAi, hasVoice,
            fit?.shortAi ?: false, 48.dp.toPx(), size.width,
        )
        // Only the first fit.parts names are shown; the rest are dropped.
        val shownNames = if (fit != null) names.take(fit.parts) else emptyList()
        val glyphScale = fit?.glyphScale ?: 1f
        val tab = if (shownNames.isEmpty()) {
            null
        } else {
            // The plate width comes from the summed estimated name widths after glyphScale; the
            // tab receives that width minus the padding on both sides.
            val glyphW = shownNames.sumOf { (painter.glyphCount(it.rich) * it.size).toDouble() }
            val plateW = AdvPills.nameplateWidth(glyphW.toFloat() * glyphScale, shownNames.size, pad, stageScale)
            NamePlate.tab(left, top, textTop, pad, scale * MessageLayout.NAME_PX, plateW - pad * 2f, stageScale, frame != null)
        }
        // The outline is stroked with the tab and pill rects cut out, so the rim does not run
        // through them.
        drawFrameStroke(left, top, right, bottom, stageScale, opacity, listOfNotNull(tab, pills.aiPill, pills.voicePill))
        if (tab != null) {
            drawNameTab(tab, stageScale, opacity, frame != null)
            // Names are placed left to right, each advancing by its scaled estimated width plus
            // NAME_PART_GAP.
            var x = tab.left + pad
            val canvas = drawContext.canvas
            for (b in shownNames) {
                val nameSize = b.size * glyphScale
                // Vertical placement uses the painter's ink top at the shrunk size, so smaller
                // glyphs stay placed correctly in the tab.
                val y = NamePlate.drawY(tab, nameSize, painter.glyphInkTop(nameSize))
                painter.draw(canvas.nativeCanvas, b.rich, b.lang, x, y, size.width, nameSize, b.color, Int.MAX_VALUE)
                x += painter.glyphCount(b.rich) * nameSize + stageScale * AdvPills.NAME_PART_GAP
            }
        }
        drawRimPills(pills, stageScale, opacity, frame != null)
        // Touch rects come straight from the pill layout and stay null for pills that are not
        // shown.
        box.aiRect = pills.aiTouch
        box.voiceRect = pills.voiceTouch
        val avail = DeckText.avail(bottom, pad, textTop)
        box.availHeight = avail
        // Text wraps at the window width minus padding on both sides.
        val wrap = (right - left) - pad * 2
        val gap = stageScale * 8f
        val cols = twoColumns(line, lang, scale * MessageLayout.TWO_COL_PX, MessageLayout.TWO_COL_MAX_CHARS, visibleJp, visibleCn)
        val contentBottom: Float
        if (cols != null && stacked) {
            // CN above, JP below, separated by a rule; both share one scroll.
            val cap = DeckLayout.lineCap(wrap, cols.first.size, stageScale)
            val divider = DeckLayout.STACKED_GAP_DP.dp.toPx()
            // Both stacked blocks share one deck line cap and start with sentence reflow.
            var cnBlock = cols.first.copy(maxChars = cap, reflow = Reflow.SENTENCE)
            var jpBlock = cols.second.copy(maxChars = cap, reflow = Reflow.SENTENCE)
            var cnH = measureBlock(painter, cnBlock, wrap)
            val jpH = measureBlock(painter, jpBlock, wrap)
            // If the stacked pair plus divider is taller than the text area, both blocks switch to
            // JOIN_ALL together; Japanese is remeasured on the next line only in that case.
            val joined = cnH + divider + jpH > avail
            if (joined) {
                cnBlock = cnBlock.copy(reflow = Reflow.JOIN_ALL)
                jpBlock = jpBlock.copy(reflow = Reflow.JOIN_ALL)
                cnH = measureBlock(painter, cnBlock, wrap)
            }
            val contentH = cnH + divider + (if (joined) measureBlock(painter, jpBlock, wrap) else jpH)
            box.contentHeight = contentH
            // Scrolling starts only when content is more than half a pixel taller than the area,
            // so avail 300 and content 300.3 give maxScroll 0.
            val maxScroll = if (contentH > avail + 0.5f) (contentH - avail).coerceAtLeast(0f) else 0f
            // Revealed height is only worked out while auto-follow can matter: the content scrolls
            // and the user has not scrolled by hand.
            val revealed = if (maxScroll > 0.5f && !box.userScrolled) {
                DeckText.stackedRevealedHeight(
                    cnH,
                    divider,
                    painter.measureRevealedHeight(
                        cnBlock.rich, TextLang.CN, wrap, cnBlock.size, cnBlock.visible, cnBlock.maxChars, cnBlock.reflow,
                    ),
                    painter.measureRevealedHeight(
                        jpBlock.rich, TextLang.JP, wrap, jpBlock.size, jpBlock.visible, jpBlock.maxChars, jpBlock.reflow,
                    ),
                    visibleJp,
                )
            } else {
                0f
            }
            val scrollY = box.resolveScrollY(maxScroll, avail, revealed, waiting, stageScale)
            // A scrolling window leaves a larger bottom margin, which holds the scrollbar's lower
            // end.
            val clipBottom = bottom - (if (maxScroll > 0.5f) pad * 0.55f else pad * 0.3f)
            // Unscrolled text gets 3 stage units of room above textTop; once scrolled, the clip
            // sits at textTop so text scrolls out at the text edge.
            val clipTop = if (scrollY > 0.5f) textTop else textTop - stageScale * 3f
            val cnTop = textTop - scrollY
            val jpTop = DeckText.jpTop(textTop, cnH, divider, scrollY)
            val textLeft = left + pad
            clipRect(left, clipTop, right, clipBottom) {
                drawBlock(painter, cnBlock, textLeft, cnTop, wrap)
                // The rule sits halfway through the divider gap below the Chinese block and runs
                // to the rim inset.
                val ruleY = cnTop + cnH + divider / 2f
                drawLine(
                    Wa2Colors.AccentDim.copy(alpha = 0.45f),
                    Offset(textLeft, ruleY),
                    Offset(rimRight, ruleY),
                    stageScale * 1.2f,
                )
                drawBlock(painter, jpBlock, textLeft, jpTop, wrap)
            }
            // The box records the Japanese block's geometry, text and clip bounds for this frame.
            box.jp = AdvHitBox.JpBox(
                jpBlock.rich, textLeft, jpTop, wrap, jpBlock.size, jpBlock.maxChars,
                jpBlock.reflow, jpBlock.visible, clipTop, clipBottom,
            )
            if (maxScroll > 0.5f) {
                drawAdvScrollbar(
                    right - pad * 0.42f, textTop + stageScale * 2f, clipBottom - stageScale * 12f,
                    stageScale * 3.5f, avail, contentH, scrollY, maxScroll,
                )
            }
            // Content bottom in screen space, used below to place the wait mark.
            contentBottom = cnTop + contentH
        } else if (cols != null) {
            // CN column left, JP column right, each clipped and scrolled on its own.
            val colGap = MessageLayout.advColumnGap(textScale) * stageScale
            // Two equal columns share the wrap width after the gap between them.
            val colW = (wrap - colGap) / 2f
            val cap = MessageLayout.lineCap(colW, cols.first.size, MessageLayout.TWO_COL_MAX_CHARS)
            val cnBlock = cols.first.copy(maxChars = cap, reflow = Reflow.SENTENCE)
            val jpBlock = cols.second.copy(maxChars = cap, reflow = Reflow.SENTENCE)
            val cnH0 = measureBlock(painter, cnBlock, colW)
            val jpH0 = measureBlock(painter, jpBlock, colW)
            // Each column switches to JOIN_ALL on its own only when it alone is too tall.
            val cnFit = if (cnH0 <= avail) cnBlock else cnBlock.copy(reflow = Reflow.JOIN_ALL)
            val jpFit = if (jpH0 <= avail) jpBlock else jpBlock.copy(reflow = Reflow.JOIN_ALL)
            // The identity check shows whether a copy was made, so a column is remeasured only
            // when its reflow changed.
            val cnH = if (cnFit !== cnBlock) measureBlock(painter, cnFit, colW) else cnH0
            val jpH = if (jpFit !== jpBlock) measureBlock(painter, jpFit, colW) else jpH0
            // Scroll range follows the taller column.
            val contentH = maxOf(cnH, jpH)
            box.contentHeight = contentH
            val maxScroll = if (contentH > avail + 0.5f) (contentH - avail).coerceAtLeast(0f) else 0f
            // Following the reveal uses whichever column has revealed more height.
            val revealed = if (maxScroll > 0.5f && !box.userScrolled) {
                maxOf(
                    painter.measureRevealedHeight(
                        cnFit.rich, TextLang.CN, colW, cnFit.size, cnFit.visible, cnFit.maxChars, cnFit.reflow,
                    ),
                    painter.measureRevealedHeight(
                        jpFit.rich, TextLang.JP, colW, jpFit.size, jpFit.visible, jpFit.maxChars, jpFit.reflow,
                    ),
                )
            } else {
                0f
            }
            val scrollY = box.resolveScrollY(maxScroll, avail, revealed, waiting, stageScale)
            // Each column clamps the shared scroll to its own overflow. With cnH 250, jpH 400,
            // avail 300 and scrollY 80, Chinese stays at 0 and Japanese moves by 80.
            val cnScroll = scrollY.coerceAtMost((cnH - avail).coerceAtLeast(0f))
            val jpScroll = scrollY.coerceAtMost((jpH - avail).coerceAtLeast(0f))
            val clipBottom = bottom - (if (maxScroll > 0.5f) pad * 0.55f else pad * 0.3f)
            val cnClipTop = if (cnScroll > 0.5f) textTop else textTop - stageScale * 3f
            val jpClipTop = if (jpScroll > 0.5f) textTop else textTop - stageScale * 3f
            val cnLeft = left + pad
            val halfGap = colGap / 2f
            // The divider sits at the middle of the column gap, and the Japanese column starts
            // half a gap to its right.
            val dividerX = cnLeft + colW + halfGap
            drawLine(
                Wa2Colors.AccentDim.copy(alpha = 0.45f),
                Offset(dividerX, textTop + 4f * stageScale),
                Offset(dividerX, bottom - 0.8f * pad),
                stageScale * 1.2f,
            )
            clipRect(left, cnClipTop, right, clipBottom) {
                drawBlock(painter, cnFit, cnLeft, textTop - cnScroll, colW)
            }
            val jpLeft = dividerX + halfGap
            val jpY = textTop - jpScroll
            clipRect(left, jpClipTop, right, clipBottom) {
                drawBlock(painter, jpFit, jpLeft, jpY, colW)
            }
            box.jp = AdvHitBox.JpBox(
                jpFit.rich, jpLeft, jpY, colW, jpFit.size, jpFit.maxChars,
                jpFit.reflow, jpFit.visible, jpClipTop, clipBottom,
            )
            if (maxScroll > 0.5f) {
                drawAdvScrollbar(
                    right - pad * 0.42f, textTop + stageScale * 2f, clipBottom - stageScale * 12f,
                    stageScale * 3.5f, avail, contentH, scrollY, maxScroll,
                )
            }
            // Content bottom uses the unclamped scroll and the taller column.
            contentBottom = textTop - scrollY + contentH
        } else {
            // The frameless window keeps KEEP_ALL by default; framed text starts with sentence
            // reflow and each block's cap comes from the deck layout.
            val blocks = if (frame == null) {
                blocksFor(line, lang, scale, wrap, visibleJp, visibleCn, Reflow.KEEP_ALL)
            } else {
                blocksFor(line, lang, scale, wrap, visibleJp, visibleCn, Reflow.SENTENCE)
                    .map { it.copy(maxChars = DeckLayout.lineCap(wrap, it.size, stageScale)) }
            }
            var contentH = measureBlocks(painter, blocks, wrap, gap)
            var fitted = blocks
            // Too tall: try looser reflows until the text fits.
            if (contentH > avail) {
                // The frameless window tries SENTENCE and then JOIN_ALL; framed text only has
                // JOIN_ALL left. If nothing fits, the last reflow tried stays, with its height.
                val fallbacks = if (frame == null) listOf(Reflow.SENTENCE, Reflow.JOIN_ALL) else listOf(Reflow.JOIN_ALL)
                for (reflow in fallbacks) {
                    fitted = blocks.map { it.copy(reflow = reflow) }
                    contentH = measureBlocks(painter, fitted, wrap, gap)
                    if (contentH <= avail) break
                }
            }
            box.contentHeight = contentH
            val maxScroll = if (contentH > avail + 0.5f) (contentH - avail).coerceAtLeast(0f) else 0f
            val scrollY = box.resolveScrollY(
                maxScroll,
                avail,
                if (maxScroll > 0.5f && !box.userScrolled) measureRevealedBlocks(painter, fitted, wrap, gap) else 0f,
                waiting,
                stageScale,
            )
            // Clamps the scroll against the fitted content height before drawing.
            val shownScroll = scrollY.coerceAtMost((contentH - avail).coerceAtLeast(0f))
            val clipBottom = bottom - (if (maxScroll > 0.5f) pad * 0.55f else pad * 0.3f)
            val clipTop = if (shownScroll > 0.5f) textTop else textTop - stageScale * 3f
            val textLeft = left + pad
            val y0 = textTop - shownScroll
            clipRect(left, clipTop, right, clipBottom) {
                drawBlocks(painter, fitted, textLeft, y0, wrap, gap)
            }
            // Walks the fitted blocks again to find the Japanese block's top. blocksFor yields at
            // most one Japanese block, so box.jp is that block, or stays null for a Chinese-only
            // line.
            var y = y0
            fitted.forEachIndexed { i, b ->
                if (i > 0) y += gap
                if (b.lang == TextLang.JP) {
                    box.jp = AdvHitBox.JpBox(
                        b.rich, textLeft, y, wrap, b.size, b.maxChars,
                        b.reflow, b.visible, clipTop, clipBottom,
                    )
                }
                y += measureBlock(painter, b, wrap)
            }
            if (maxScroll > 0.5f) {
                drawAdvScrollbar(
                    right - pad * 0.42f, textTop + stageScale * 2f, clipBottom - stageScale * 12f,
                    stageScale * 3.5f, avail, contentH, scrollY, maxScroll,
                )
            }
            contentBottom = y0 + contentH
        }
        // Without a frame, the mark sits at a fixed spot near the bottom corner; in a frame,
        // waitMarkY places it from where the content ends.
        if (waiting) {
            drawWaitMark(
                right - pad * 0.45f,
                if (frame == null) bottom - pad * 0.36f else DeckText.waitMarkY(contentBottom, 10.dp.toPx(), bottom, pad),
                stageScale * 6.5f,
                blink,
            )
        }
    }
}

/** Window outline with the [holes] (name tab, pills) cut out. */
private fun DrawScope.drawFrameStroke(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    stageScale: Float,
    opacity: Float,
    holes: List<Rect>,
) {
    // Each level nests one Difference clip for one hole; when all holes are applied, the outline
    // is stroked once, so every hole is cut out. With no holes, it is stroked directly.
    fun clipped(i: Int) {
        if (i == holes.size) {
            drawRoundRect(
                Wa2Colors.AccentDim.copy(alpha = 0.2f + 0.6f * opacity),
                Offset(left, top),
                Size(right - left, bottom - top),
                CornerRadius(14f * stageScale),
                style = Stroke(stageScale * 1.5f),
            )
            return
        }
        val hole = holes[i]
        clipRect(hole.left, hole.top, hole.right, hole.bottom, ClipOp.Difference) {
            clipped(i + 1)
        }
    }
    clipped(0)
}

/**
 * In frame mode the tab is fully opaque; otherwise fill alpha runs from 0.35 at opacity 0 to 0.95
 * at opacity 1, and the border from 0.2 to 0.8.
 */
private fun DrawScope.drawNameTab(tab: Rect, stageScale: Float, opacity: Float, opaque: Boolean) {
    val radius = CornerRadius(8f * stageScale)
    val fillAlpha = if (opaque) 1f else 0.35f + opacity * 0.6f
    drawRoundRect(Color(0xFF16284A).copy(alpha = fillAlpha), tab.topLeft, tab.size, radius)
    drawRoundRect(
        Wa2Colors.AccentDim.copy(alpha = 0.6f * opacity + 0.2f),
        tab.topLeft,
        tab.size,
        radius,
        style = Stroke(stageScale * 1.2f),
    )
}

/**
 * Draws each pill that the layout produced, AI first, then voice.
 */
private fun DrawScope.drawRimPills(
    pills: AdvPills.Layout,
    stageScale: Float,
    opacity: Float,
    opaque: Boolean = false,
) {
    pills.aiPill?.let { drawAiPill(it, pills.aiLabel, stageScale, opacity, opaque) }
    pills.voicePill?.let { drawVoicePill(it, stageScale, opacity, opaque) }
}

/**
 * A corner radius of half the height gives rounded ends. The fill is opaque in frame mode,
 * otherwise between 0.45 and 0.95 alpha.
 */
private fun DrawScope.drawPillShell(
    r: Rect,
    border: Color,
    stageScale: Float,
    opacity: Float,
    opaque: Boolean = false,
) {
    val radius = CornerRadius(r.height / 2f)
    drawRoundRect(
        Color(0xFF16284A).copy(alpha = if (opaque) 1f else 0.5f * opacity + 0.45f),
        r.topLeft,
        r.size,
        radius,
    )
    drawRoundRect(border.copy(alpha = 0.85f), r.topLeft, r.size, radius, style = Stroke(stageScale * 1.5f))
}

/** Draws [label] vertically centred on [cy], shrinking it to fit before [maxRight]. */
private fun DrawScope.drawPillLabel(
    label: String,
    x: Float,
    maxRight: Float,
    cy: Float,
    stageScale: Float,
) {
    val canvas = drawContext.canvas
    // The label starts at 17 stage units every call, since the shared paint keeps the previous
    // label's size.
    PILL_LABEL_PAINT.textSize = stageScale * 17f
    val textW = PILL_LABEL_PAINT.measureText(label)
    val room = maxRight - x
    // Too-wide text shrinks in proportion: room 60 and width 80 scale the size by 0.75. With no
    // room left, the size is kept.
    if (textW > room && room > 0f) {
        PILL_LABEL_PAINT.textSize *= room / textW
    }
    val fm = PILL_LABEL_PAINT.fontMetrics
    // Ascent is negative, so subtracting half of ascent + descent centres the glyph box on cy.
    canvas.nativeCanvas.drawText(label, x, cy - (fm.ascent + fm.descent) / 2f, PILL_LABEL_PAINT)
}

/** Replay-voice pill: a speaker icon with two sound arcs and a label. */
private fun DrawScope.drawVoicePill(
    r: Rect,
    stageScale: Float,
    opacity: Float,
    opaque: Boolean = false,
) {
    // The speaker body is built in units of 5 stage units, with a narrow box on the left widening
    // to a cone that reaches 1.8 units above and below centre.
    drawPillShell(r, Wa2Colors.Accent, stageScale, opacity, opaque)
    val cy = r.center.y
    val x0 = r.left + 14f * stageScale
    val u = 5f * stageScale
    val color = Wa2Colors.Accent
    val speaker = Path().apply {
        moveTo(x0, cy - 0.8f * u)
        lineTo(x0 + u, cy - 0.8f * u)
        lineTo(x0 + 2.2f * u, cy - 1.8f * u)
        lineTo(x0 + 2.2f * u, cy + 1.8f * u)
        lineTo(x0 + u, cy + 0.8f * u)
        lineTo(x0, cy + 0.8f * u)
        close()
    }
    drawPath(speaker, color)
    val arcX = x0 + 1.2f * u
    // Two arcs, with radii 2.5u and 3.4u, each sweep 90° centred on the rightward direction around
    // arcX.
    for (i in 1 until 3) {
        val radius = (i * 0.9f + 1.6f) * u
        drawArc(
            color,
            -45f,
            90f,
            false,
            Offset(arcX - radius, cy - radius),
            Size(radius * 2f, radius * 2f),
            style = Stroke(stageScale * 1.6f),
        )
    }
    // The label starts 44 stage units into the pill, past the icon, and may shrink to end 8 units
    // before the right edge.
    drawPillLabel("\u91cd\u542c", r.left + 44f * stageScale, r.right - 8f * stageScale, cy, stageScale)
}

/** A four-pointed star with concave sides. */
private fun sparklePath(cx: Float, cy: Float, radius: Float): Path =
    Path().apply {
        // Each side is a quadratic curve whose control point is the centre, which bends the sides
        // inward between the four tips.
        moveTo(cx, cy - radius)
        quadraticTo(cx, cy, cx + radius, cy)
        quadraticTo(cx, cy, cx, cy + radius)
        quadraticTo(cx, cy, cx - radius, cy)
        quadraticTo(cx, cy, cx, cy - radius)
        close()
    }

/**
 * AI pill: a large sparkle just below centre, a smaller fainter one up and to the right, then the
 * label from 33 stage units in.
 */
private fun DrawScope.drawAiPill(
    r: Rect,
    label: String,
    stageScale: Float,
    opacity: Float,
    opaque: Boolean = false,
) {
    val gold = AI_PILL_GOLD
    drawPillShell(r, gold, stageScale, opacity, opaque)
    val cy = r.center.y
    val x = r.left + 17f * stageScale
    drawPath(sparklePath(x, 1.5f * stageScale + cy, 8.5f * stageScale), gold)
    drawPath(
        sparklePath(x + 8f * stageScale, cy - 7f * stageScale, 3.6f * stageScale),
        gold.copy(alpha = 0.9f),
    )
    drawPillLabel(label, r.left + 33f * stageScale, r.right - 10f * stageScale, cy, stageScale)
}

/**
 * Novel page listing several lines with names. Without a frame it draws directly on a dimmed
 * canvas; with one it hands off to drawNovelDeck. It also reports through onOverflow when the page
 * is too full.
 */
@Composable
fun NovelPage(
    painter: TextPainter,
    page: List<DialogueLine>,
    lang: DisplayLang,
    visibleJp: Int,
    visibleCn: Int,
    waiting: Boolean,
    opacity: Float,
    textScale: Float,
    width: Float,
    height: Float,
    onOverflow: () -> Unit,
    modifier: Modifier,
    frame: AdvFrame? = null,
    hitBox: AdvHitBox? = null,
) {
    // Geometry is only cleared on dispose when a hit box is supplied.
    if (hitBox != null) {
        DisposableEffect(hitBox) {
            onDispose { hitBox.clearGeometry() }
        }
    }
    val blink = rememberBlink()
    // Sizes come from the width and height parameters, not the Canvas size, so the overflow check
    // can run before drawing.
    val stageScale = height / MessageLayout.STAGE_H
    val scale = stageScale * textScale
    val left = width * MessageLayout.NOVEL_LEFT
    val wrap = width * MessageLayout.NOVEL_WIDTH
    val top = height * 0.07f
    val gap = stageScale * 6f
    val budget = height * 0.86f
    val paraGap = stageScale * 18f
    // Whether the whole page no longer fits; the caller is told so it can start a new page.
    val overflow = remember(page, lang, width, height, textScale, frame) {
        // A page of one line never counts as overflowing, so a single line always stays on its
        // page.
        if (page.size <= 1) {
            false
        } else if (frame != null) {
            NovelDeck(painter, lang, textScale, frame).overflows(page)
        } else {
            // Without a frame, every line is measured fully revealed, plus its name row and one
            // paragraph gap, and the sum is compared with 86% of the height.
            var total = 0.0
            for (line in page) {
                // Name row height is NAME_PX × scale × 0.8 × 1.3, the same step the draw loop
                // takes after names.
                val nameH = if (nameBlocks(line, lang, 0.8f * scale).isNotEmpty()) MessageLayout.NAME_PX * scale * 0.8f * 1.3f else 0f
                total += (paragraphHeight(painter, line, lang, scale, Int.MAX_VALUE, Int.MAX_VALUE, wrap, gap) + nameH + paraGap).toDouble()
            }
            total > budget
        }
    }
    // Runs again whenever the overflow result or the page changes, and calls onOverflow only when
    // the page overflows.
    LaunchedEffect(overflow, page) {
        if (overflow) onOverflow()
    }
    Canvas(modifier) {
        if (frame != null) {
            // An overflowing framed page shows only its newest line.
            val shown = if (overflow && page.size > 1) listOf(page.last()) else page
            drawNovelDeck(
                NovelDeck(painter, lang, textScale, frame),
                shown, visibleJp, visibleCn, waiting, opacity, hitBox, blink,
            )
            return@Canvas
        }
        // A frameless page clears geometry left from frame mode or pills, so old touch rects
        // cannot stay active.
        if (hitBox != null && (hitBox.frameMode || hitBox.voiceRect != null || hitBox.aiRect != null)) {
            hitBox.clearGeometry()
        }
        // Dims the whole canvas, from 0.35 alpha at opacity 0 to 0.9 at opacity 1.
        drawRect(Color(0xFF050A16).copy(alpha = 0.55f * opacity + 0.35f))
        var y = top
        page.forEachIndexed { i, line ->
            // Only the last line of the page is still revealing.
            val last = i == page.lastIndex
            val names = nameBlocks(line, lang, scale * 0.8f)
            if (names.isNotEmpty()) {
                val canvas = drawContext.canvas
                var x = left
                for (b in names) {
                    painter.draw(canvas.nativeCanvas, b.rich, b.lang, x, y, wrap, b.size, b.color, Int.MAX_VALUE)
                    x += painter.glyphCount(b.rich) * b.size + 10f * stageScale
                }
                y += MessageLayout.NAME_PX * scale * 0.8f * 1.3f
            }
            // Lines before the last are drawn fully revealed.
            val visJp = if (last) visibleJp else Int.MAX_VALUE
            val visCn = if (last) visibleCn else Int.MAX_VALUE
            val cols = novelColumns(line, lang, scale, wrap, visJp, visCn)
            val h = if (cols != null) {
                // The second column starts at left + colW + (wrap − 2·colW), so its right edge
                // meets the wrap edge.
                val colW = MessageLayout.novelColumnWidth(wrap, scale)
                maxOf(
                    drawBlock(painter, cols.first, left, y, colW),
                    drawBlock(painter, cols.second, left + colW + (wrap - 2f * colW), y, colW),
                )
            } else {
                drawBlocks(painter, blocksFor(line, lang, scale, wrap, visJp, visCn), left, y, wrap, gap)
            }
            y += h + paraGap
        }
        if (waiting) {
            // The mark sits at the right edge of the text, half a paragraph gap above the cursor,
            // but never lower than 20 stage units above the canvas bottom.
            drawWaitMark(
                left + wrap,
                (y - 0.5f * paraGap).coerceAtMost(size.height - 20f * stageScale),
                9f * stageScale,
                blink,
            )
        }
    }
}

/** Novel page drawn inside a frame: paragraphs scroll within the deck's text area. */
private fun DrawScope.drawNovelDeck(
    deck: NovelDeck,
    shown: List<DialogueLine>,
    visibleJp: Int,
    visibleCn: Int,
    waiting: Boolean,
    opacity: Float,
    hitBox: AdvHitBox?,
    blink: Float,
) {
    // Geometry, painter and language all come from the NovelDeck, so this stays consistent with
    // its overflow measurement.
    val frame = deck.frame
    val stageScale = deck.stageScale
    val pad = deck.pad
    val textTop = deck.textTop
    val avail = deck.avail
    val painter = deck.painter
    // The newest line decides the hit box sync and which pills appear.
    val line = shown.last()
    // The same per-frame reset as AdvWindow, always in frame mode.
    if (hitBox != null) {
        hitBox.syncLine(line, deck.lang, deck.textScale)
        hitBox.jp = null
        hitBox.voiceRect = null
        hitBox.aiRect = null
        hitBox.frameMode = true
        hitBox.minTolPx = 12.dp.toPx()
        hitBox.windowRect = Rect(frame.left, frame.top, frame.right, frame.bottom)
        hitBox.availHeight = avail
    }
    drawRoundRect(
        Color(0xFF0A1428).copy(alpha = opacity),
        Offset(frame.left, frame.top),
        Size(frame.width, frame.height),
        CornerRadius(14f * stageScale),
    )
    // Rim pills follow the newest line, and the AI pill never takes its short form because there
    // is no nameplate.
    val pills = AdvPills.layout(
        frame.right - pad,
        frame.top,
        textTop,
        stageScale,
        AdvPills.showsRimAi(line.jp.isEmpty, true),
        line.ref.voice != null,
        false,
        48.dp.toPx(),
        size.width,
    )
    drawFrameStroke(
        frame.left, frame.top, frame.right, frame.bottom, stageScale, opacity,
        listOfNotNull(pills.aiPill, pills.voicePill),
    )
    // Only the last paragraph is partly revealed; earlier ones are passed in full.
    val paragraphs = shown.mapIndexed { i, l ->
        val last = i == shown.lastIndex
        deck.paragraph(l, if (last) visibleJp else Int.MAX_VALUE, if (last) visibleCn else Int.MAX_VALUE)
    }
    val heights = paragraphs.map { deck.height(it) }
    // Gaps sit only between paragraphs: 3 paragraphs give 2 gaps, 1 gives none.
    val gaps = deck.paraGap * (heights.size - 1).coerceAtLeast(0)
    val contentH = heights.sum() + gaps
    val maxScroll = if (contentH > avail + 0.5f) (contentH - avail).coerceAtLeast(0f) else 0f
    // Without a hit box there is no scroll state, so the page always shows from the top.
    val scrollY = if (hitBox != null) {
        hitBox.contentHeight = contentH
        hitBox.resolveScrollY(
            maxScroll,
            avail,
            if (maxScroll > 0.5f && !hitBox.userScrolled) {
                // Revealed height is every earlier paragraph in full plus the gaps, plus what the
                // last paragraph has revealed so far.
                heights.dropLast(1).sum() + gaps + deck.revealedHeight(paragraphs.last())
            } else {
                0f
            },
            waiting,
            stageScale,
        )
    } else {
        0f
    }
    val clipBottom = frame.bottom - (if (maxScroll > 0.5f) 0.55f else 0.3f) * pad
    val clipTop = if (scrollY > 0.5f) textTop else textTop - 3f * stageScale
    var y = textTop - scrollY
    clipRect(frame.left, clipTop, frame.right, clipBottom) {
        // Each paragraph draws its name row first, then either two columns or stacked blocks,
        // moving the shared y cursor down.
        paragraphs.forEachIndexed { i, p ->
            if (i > 0) y += deck.paraGap
            if (p.names.isNotEmpty()) {
                val canvas = drawContext.canvas
                var x = deck.left
                for (b in p.names) {
                    painter.draw(canvas.nativeCanvas, b.rich, b.lang, x, y, deck.width, b.size, b.color, Int.MAX_VALUE)
                    x += painter.glyphCount(b.rich) * b.size + 10f * stageScale
                }
                y += deck.nameH
            }
            val cols = p.cols
            val h = if (cols != null) {
                // The space left after two columns becomes the gap, so the right column ends at
                // the deck's right edge.
                val between = deck.width - deck.colW * 2f
                maxOf(
                    drawBlock(painter, cols.first, deck.left, y, deck.colW),
                    drawBlock(painter, cols.second, deck.left + deck.colW + between, y, deck.colW),
                )
            } else {
                drawBlocks(painter, p.blocks, deck.left, y, deck.width, deck.gap)
            }
            y += h
        }
    }
    if (maxScroll > 0.5f) {
        drawAdvScrollbar(
            frame.right - pad * 0.42f, textTop + stageScale * 2f, clipBottom - stageScale * 12f,
            stageScale * 3.5f, avail, contentH, scrollY, maxScroll,
        )
    }
    // Pills are drawn after the text and scrollbar, opaque, so they cover anything under the rim.
    drawRimPills(pills, stageScale, opacity, true)
    hitBox?.aiRect = pills.aiTouch
    hitBox?.voiceRect = pills.voiceTouch
    if (waiting) {
        // The mark follows the end of the drawn text through y.
        drawWaitMark(
            frame.right - pad * 0.45f,
            DeckText.waitMarkY(y, 10.dp.toPx(), frame.bottom, pad),
            stageScale * 6.5f,
            blink,
        )
    }
}

/**
 * Columns for a novel paragraph, using the novel column size and the novel line cap; the reflow
 * stays SENTENCE.
 */
internal fun novelColumns(
    line: DialogueLine,
    lang: DisplayLang,
    scale: Float,
    width: Float,
    visJp: Int,
    visCn: Int,
): Pair<Block, Block>? =
    twoColumns(line, lang, scale * MessageLayout.NOVEL_TWO_COL_PX, MessageLayout.novelLineCap(width, scale), visJp, visCn)

/**
 * Height of one paragraph without its name row, following NovelPage's draw choice: the taller of
 * two columns, or stacked blocks with blocksFor's default reflow.
 */
private fun paragraphHeight(
    painter: TextPainter,
    line: DialogueLine,
    lang: DisplayLang,
    scale: Float,
    visJp: Int,
    visCn: Int,
    width: Float,
    gap: Float,
): Float {
    // Same column test and sizes as the draw path, so the overflow check agrees with what is
    // drawn.
    val cols = novelColumns(line, lang, scale, width, visJp, visCn)
    if (cols != null) {
        val colW = MessageLayout.novelColumnWidth(width, scale)
        return maxOf(measureBlock(painter, cols.first, colW), measureBlock(painter, cols.second, colW))
    }
    return measureBlocks(painter, blocksFor(line, lang, scale, width, visJp, visCn), width, gap)
}
