package com.syvotia.core.text

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Dialogue message-window geometry in 1280x720 stage units. Pure arithmetic; the host
 * maps stage units to dp with its own text scale.
 */
object MessageLayout {

    // Stage size / fixed font sizes (px).
    const val STAGE_W = 1280f
    const val STAGE_H = 720f
    const val MAIN_PX = 30f
    const val SECONDARY_PX = 22f
    const val NAME_PX = 25f

    const val NOVEL_LEFT = 0.08f               // novel text-column X
    const val ADV_LEFT = 0.05f                 // adventure-window text-column X
    /** Adventure-window text-column right edge. */
    const val ADV_RIGHT = 0.95f
    const val ADV_TOP = 0.715f                 // upper bound of [advTop]
    const val ADV_PAD = 22f  // deck text padding (stage px)

    /** Adventure-window box bottom y-fraction. */
    const val ADV_BOTTOM = 0.975f

    /** Single-column line cap (chars). */
    const val SINGLE_MAX_CHARS = 34f

    // Two-column deck font size and line cap.
    const val TWO_COL_PX = 28f
    const val TWO_COL_MAX_CHARS = 19f

    /** Lines of the single-column adventure-window deck. */
    const val ADV_MIN_LINES = 3
    /** Lines of the two-column adventure-window deck. */
    const val ADV_TWO_COL_LINES = 4
    /** Fit margin of the adventure-window deck (stage px). */
    const val ADV_FIT_MARGIN = 1f

    /** Adventure-window text top y-fraction: the line stack grows up from a fixed bottom, clamped to
     *  [ADV_TOP_MIN]..[ADV_TOP]. */
    fun advTop(textScale: Float, twoCol: Boolean = false): Float =
        ((661.3f - ((if (twoCol) ADV_TWO_COL_LINES else ADV_MIN_LINES) *
            LINE_PITCH * (if (twoCol) TWO_COL_PX else MAIN_PX) * textScale + 1f)) / STAGE_H)
            .coerceIn(ADV_TOP_MIN, ADV_TOP)

    /** Lower bound of [advTop]. */
    const val ADV_TOP_MIN = 0.56f

    const val LINE_PITCH = 1.5f

    /** Available text height below an adventure-window deck top at [topFrac] (stage px). */
    fun advTextAvail(topFrac: Float): Float {
        val top = topFrac * STAGE_H
        return 688.8f - (top + 27.5f)
    }

    // Two-column adventure-window column gap at TWO_COL_PX.
    const val ADV_COL_GAP = 30f

    /** 2-col adventure-window column width from pixels. */
    fun advColumnWidthFor(glyphPx: Float): Float =
        (advSingleWidth() - advColumnGapFor(glyphPx)) / 2f

    fun advColumnGapFor(glyphPx: Float): Float =
        ADV_COL_GAP * (max(1f, glyphPx / TWO_COL_PX))

    /** Adventure-window column gap at a text scale (two-column font size). */
    fun advColumnGap(textScale: Float): Float = advColumnGapFor(textScale * TWO_COL_PX)

    /** Adventure-window column width at a text scale (two-column font size). */
    fun advColumnWidth(textScale: Float): Float = advColumnWidthFor(textScale * TWO_COL_PX)

    /** Novel text column width fraction. */
    const val NOVEL_WIDTH = 0.84f

    /** Novel two-column gap (stage px). */
    const val NOVEL_COL_GAP = 36f

    /** Novel two-column font size. */
    const val NOVEL_TWO_COL_PX = 26f

    /** Lowest novel line cap. */
    const val NOVEL_MIN_CHARS = 8f

    /** Width of one of the two novel columns. */
    fun novelColumnWidth(width: Float, scale: Float): Float =
        (width - NOVEL_COL_GAP * scale.coerceAtLeast(0.01f)) / 2f

    fun novelLineCap(width: Float, scale: Float): Float {
        val px = NOVEL_TWO_COL_PX * scale
        if (px <= 0f) return 19f
        return floor(novelColumnWidth(width, scale) / px).coerceAtLeast(NOVEL_MIN_CHARS)
    }

    /** Adventure-window single-column text width (stage px). */
    fun advSingleWidth(): Float = 1108f

    /**
     * Word-wrap cap: floor(availPx / sizePx) characters, at least 1, limited to
     * [maxChars]. A non-positive [sizePx] yields [maxChars].
     */
    fun lineCap(availPx: Float, sizePx: Float, maxChars: Float): Float {
        if (sizePx <= 0f) return maxChars
        val measured = floor(availPx / sizePx).coerceAtLeast(1f)
        return min(maxChars, measured)
    }

    /**
     * Balanced line cap: spreads [chars] evenly over the lines [maxChars] needs, one
     * wider when the last line at that wider cap still holds at least max(4, cap/2)
     * chars. Never above [maxChars].
     */
    fun balancedCap(chars: Float, maxChars: Float): Float {
        if (maxChars <= 0f || chars <= maxChars) return maxChars
        val lines = ceil(chars / maxChars)
        val floor0 = ceil(chars / lines)                       // balanced front-loaded cap
        val remainder = chars - (lines - 1f) * (floor0 + 1f)  // last line's content at cap + 1
        val canWiden = remainder >= max(4f, floor0 / 2f)
        return min(maxChars, floor0 + if (canWiden) 1f else 0f)
    }
}
