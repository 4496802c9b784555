package com.syvotia.android.game

import kotlin.math.roundToInt

/**
 * Pure sizing/label/order math for the quick menu bar buttons, free of
 * any Composable logic.
 */
object QuickBarLayout {
    // Buttons share the bar equally; width is derived from the bar width,
    // side padding and gaps, and the font drops a step on narrow buttons.
    const val GAP_DP = 3f
    const val SIDE_PAD_DP = 8f
    const val SMALL_FONT_BELOW_DP = 52f
    const val INNER_PAD_DP = 4f
    const val LETTER_SPACING_DP = 0.5f
    const val LINE_HEIGHT_DP = 16f

    fun buttonWidth(barWidthDp: Float, count: Int): Float {
        if (count <= 0) return 0f
        // Side padding counts twice and there are count - 1 gaps, so 360dp over 5 buttons gives
        // (360 - 16 - 12) / 5 = 66.4dp. Too narrow a bar gives a negative width.
        return (barWidthDp - SIDE_PAD_DP * 2 - GAP_DP * (count - 1)) / count
    }

    /**
     * Exactly 52dp keeps 12; only narrower buttons drop to 11.
     */
    fun fontDp(buttonWidthDp: Float): Float =
        if (buttonWidthDp < SMALL_FONT_BELOW_DP) 11f else 12f

    /** Width a button's touch area spans: its [buttonWidth] plus one gap. */
    fun touchWidth(barWidthDp: Float, count: Int): Float {
        if (count <= 0) return 0f
        return buttonWidth(barWidthDp, count) + GAP_DP
    }

    private fun px(dp: Float, density: Float): Int = (dp * density).roundToInt()

    /** Integer per-cell slice width, px: the bar minus 6.5dp padding on
     *  each side, split evenly over [count] cells. Floors, so the cells
     *  never add up to more than the bar. */
    fun touchCellMinPx(barWidthPx: Int, count: Int, density: Float): Int {
        if (count <= 0) return 0
        // Padding is rounded to px before doubling; at density 2 that is 13px a side, 26px in all.
        val horizontalPadPx = px(6.5f, density) * 2
        // The clamp keeps the cell non-negative. 720px over 5 cells at density 2 gives (720 - 26)
        // / 5 = 138px, with the 0.8 floored away.
        return Math.floorDiv((barWidthPx - horizontalPadPx).coerceAtLeast(0), count)
    }

    /** Raw px available to a button's label: the cell minus 1.5dp and
     *  [INNER_PAD_DP] on both sides, each rounded to px separately.
     *  0 for an absent pane (count=0). */
    fun labelRoomPx(barWidthPx: Int, count: Int, density: Float): Int {
        if (count <= 0) return 0
        val innerPadPx = px(INNER_PAD_DP, density)
        val minTouchPx = px(1.5f, density)
        // This can go negative for tiny cells. At density 2, a 138px cell leaves 138 - 16 - 6 =
        // 116px.
        return touchCellMinPx(barWidthPx, count, density) -
            innerPadPx * 2 - minTouchPx * 2
    }

    /**
     * Which of [action]'s two labels to display: the full label when its
     * width ([textWidthPx]) fits [roomPx], otherwise the short label.
     * Actions without a short label always show the full one.
     */
    fun displayLabel(
        action: QuickAction,
        roomPx: Int,
        textWidthPx: (String) -> Int,
    ): String {
        val short = action.shortLabel ?: return action.label
        // A label exactly as wide as the room still counts as fitting.
        return if (textWidthPx(action.label) <= roomPx) action.label else short
    }

    /**
     * One-shot scale that fits a label [widthPx] wide into [roomPx] with a
     * one-pixel margin. Returns 1.0f whenever [widthPx] already fits
     * [roomPx], or when [widthPx] isn't a real measurement (0 or negative).
     */
    fun labelScale(widthPx: Int, roomPx: Int): Float {
        if (widthPx <= roomPx || widthPx <= 0) return 1f
        // -1px margin; coerced so a tiny roomPx can't give a negative scale.
        val target = (roomPx - 1).coerceAtLeast(0)
        // A 120px label in 100px of room gives 99 / 120 = 0.825.
        return target.toFloat() / widthPx
    }

    /**
     * Size-fit a button label by re-measuring: starting from [labelScale],
     * measure at each scale via [measureAt] and shrink further until it
     * fits [roomPx], reaches [MIN_LABEL_SCALE], or [FIT_STEPS] passes run
     * out. A label that already fits keeps scale 1.0.
     */
    fun fitScale(
        widthPx: Int,
        roomPx: Int,
        measureAt: (Float) -> Int,
    ): Float {
        var scale = labelScale(widthPx, roomPx)
        if (scale >= 1f) return 1f
        repeat(FIT_STEPS) {
            scale = scale.coerceAtLeast(MIN_LABEL_SCALE)
            val measured = measureAt(scale)
            // Reaching the floor ends the loop after one measure there, even if the label still
            // overflows.
            if (measured <= roomPx || scale <= MIN_LABEL_SCALE) return scale
            // This compounds the scale by the overflow still measured at the current scale.
            scale *= labelScale(measured, roomPx)
        }
        return scale.coerceAtLeast(MIN_LABEL_SCALE)
    }

    /** Convergence cap: the most measure passes [fitScale] makes. */
    const val FIT_STEPS = 4

    /** Legibility floor for fitScale. Below this the label stops
     *  shrinking. */
    const val MIN_LABEL_SCALE = 0.6f

    /**
     * Portrait bar order: when [log] is among [left], it moves to the
     * front; otherwise the order is left then right, untouched.
     */
    fun <T : Any> portraitOrder(left: List<T>, right: List<T>, log: T): List<T> {
        // Matching is by identity, so an equal but distinct item does not count as log.
        if (left.none { it === log }) return left + right
        return listOf(log) + left.filter { it !== log } + right
    }

    /**
     * Row order: when [voice] is in [left] and [ai] is in [right], both
     * move to the end of the left part, [ai] first and [voice] right after
     * it. Otherwise the order is left then right, untouched.
     */
    fun <T> rowOrder(left: List<T>, right: List<T>, voice: T?, ai: T?): List<T> {
        if (voice == null || ai == null || left.none { it === voice } ||
            right.none { it === ai }
        ) return left + right
        return left.filter { it !== voice } + ai + voice + right.filter { it !== ai }
    }

    /** The quick menu AI key shows in novel mode, and always in portrait. */
    fun showsAiKey(isNovelMode: Boolean, portrait: Boolean): Boolean =
        isNovelMode || portrait

    /** The Voice key shows only in novel mode with voice data, and never
     *  in portrait. */
    fun showsVoiceKey(isNovelMode: Boolean, hasVoice: Boolean, portrait: Boolean): Boolean =
        isNovelMode && hasVoice && !portrait
}
