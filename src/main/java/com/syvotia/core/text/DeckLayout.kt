package com.syvotia.core.text

import kotlin.math.floor
import kotlin.math.min

/**
 * Portrait message-deck geometry on top of [MessageLayout].
 */
object DeckLayout {

    /** Portrait deck text scale. */
    const val DECK_SCALE = 0.57222223f

    /** Side margin of the deck (dp). */
    const val DECK_SIDE_DP = 16f
    /** Gap between the two deck blocks in a stacked layout. */
    const val STACKED_GAP_DP = 18f
    /** Gap between the choice deck and the main deck. */
    const val CHOICE_GAP_DP = 8f
    /** Gap between the name row and the text block. */
    const val DECK_GAP_DP = 20f
    /** Bottom margin of the deck. */
    const val DECK_BOTTOM_DP = 8f
    /** Body lines the minimum deck holds. */
    const val DECK_LINES = 3
    /** Lines of the prompt deck. */
    const val PROMPT_LINES = 2
    /** Largest share of the deck height the prompt block may take. */
    const val PROMPT_MAX_FRAC = 0.45f
    /** Lines per novel paragraph. */
    const val NOVEL_MIN_PARAGRAPH_LINES = 3

    /** Two-column vs stacked single-column layout. */
    enum class BothMode { TWO_COL, STACKED }

    fun pad(s: Float = DECK_SCALE): Float = MessageLayout.ADV_PAD * s

    private fun blockHeight(lines: Int, em: Float): Float = lines * MessageLayout.LINE_PITCH * em

    /** Text width of a deck frame (frame minus both side pads). */
    fun textWidth(frameWidth: Float, s: Float = DECK_SCALE): Float = frameWidth - 2f * (pad(s))

    /** Width used for the line cap: the part of one em beyond the pad is held back. */
    fun capWidth(textWidth: Float, em: Float, s: Float = DECK_SCALE): Float =
        textWidth - maxOf(0f, em - pad(s))

    fun lineCap(textWidth: Float, em: Float, s: Float = DECK_SCALE): Float =
        MessageLayout.lineCap(capWidth(textWidth, em, s), em, MessageLayout.SINGLE_MAX_CHARS)

    /** Two-column gap, scaled like the text. */
    fun columnGap(textScale: Float, s: Float = DECK_SCALE): Float = MessageLayout.advColumnGap(textScale) * s

    /** Both mode: two columns iff each one holds TWO_COL_MAX_CHARS ems at the two-column size. */
    fun bothMode(textWidth: Float, textScale: Float, s: Float = DECK_SCALE): BothMode {
        val textEm = em(MessageLayout.TWO_COL_PX, textScale, s)
        val twoColWidth = (textWidth - columnGap(textScale, s)) / 2f
        return if (twoColWidth >= MessageLayout.TWO_COL_MAX_CHARS * textEm) BothMode.TWO_COL
        else BothMode.STACKED
    }

    private fun blockEm(textScale: Float, stacked: Boolean, s: Float): Float =
        em(if (stacked) MessageLayout.TWO_COL_PX else MessageLayout.MAIN_PX, textScale, s)

    /** Minimum deck height: name row + gap + pads + DECK_LINES body lines (+ stacked block) + bottom margin. */
    fun minDeckDp(textScale: Float, stacked: Boolean): Float {
        val textEm = blockEm(textScale, stacked, DECK_SCALE)
        return 11.802084f * textScale +                                                   // NAME row
            DECK_GAP_DP +                                                                 // NAME -> gap -> block
            pad() * 1.85f +
            blockHeight(DECK_LINES, textEm) +
            (if (stacked) STACKED_GAP_DP + blockHeight(DECK_LINES, textEm) else 0f) +
            DECK_BOTTOM_DP
    }

    /** Prompt-only deck height (no name row): pads + PROMPT_LINES lines (+ stacked block). */
    fun promptDeckDp(textScale: Float, stacked: Boolean): Float {
        val textEm = blockEm(textScale, stacked, DECK_SCALE)
        return pad() * 1.85f +
            blockHeight(PROMPT_LINES, textEm) +
            (if (stacked) STACKED_GAP_DP + blockHeight(PROMPT_LINES, textEm) else 0f)
    }

    /** Prompt-mode message-block height: capped at PROMPT_MAX_FRAC of the deck, shrinks to content. */
    fun promptHeight(deckHeight: Float, textScale: Float, stacked: Boolean): Float =
        min(deckHeight * PROMPT_MAX_FRAC, promptDeckDp(textScale, stacked))

    /** Usable text height of a frame after the vertical pads. */
    fun textAvail(frameHeight: Float, s: Float = DECK_SCALE): Float = frameHeight - pad(s) * 1.85f

    /** Lines of novel text that fit in a frame. */
    fun novelCapacityLines(frameHeight: Float, textScale: Float): Int {
        val pitch = em(MessageLayout.NOVEL_TWO_COL_PX, textScale) * MessageLayout.LINE_PITCH
        if (pitch <= 0f) return 0
        return floor(textAvail(frameHeight) / pitch).toInt().coerceAtLeast(0)
    }

    /** Paragraphs of NOVEL_MIN_PARAGRAPH_LINES lines that fit in a frame. */
    fun novelParagraphCapacity(frameHeight: Float, textScale: Float): Int =
        novelCapacityLines(frameHeight, textScale) / NOVEL_MIN_PARAGRAPH_LINES

    /** em size: a stage font size scaled by [s] and the text scale. */
    fun em(stagePx: Float, textScale: Float, s: Float = DECK_SCALE): Float = stagePx * s * textScale
}
