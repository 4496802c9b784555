package com.syvotia.android.game

import androidx.compose.ui.geometry.Rect

import kotlin.ranges.coerceAtLeast

/**
 * Geometry of the speaker-name tab drawn over the message frame.
 */
object NamePlate {
    /** Landscape tab height, in name ems. */
    const val LANDSCAPE_TAB_EM = 1.5f

    /** Portrait tab height, in name ems. */
    const val PORTRAIT_TAB_EM = 1.4f

    const val NAME_GAP = 12f

    /** Share of the tab height that sits above the frame top. */
    const val OVERHANG = 0.55f

    /** Stage units kept clear between a portrait tab and the text below it. */
    const val TEXT_CLEAR = 3f

    const val STAGE_CLEAR = 4f

    const val DECK_GAP_STAGE = 34.951454f

    /**
     * The speaker-name tab box. Landscape: the tab overhangs the frame top. Portrait: the tab stays
     * above the text, rises no higher than the deck gap above the frame, and shrinks (down to one em)
     * rather than overlap the text.
     */
    fun tab(
        frameLeft: Float, frameTop: Float, textTop: Float, pad: Float, nameEm: Float,
        namesWidth: Float, stageScale: Float, portrait: Boolean,
    ): Rect {
        val left = frameLeft + pad
        val w = namesWidth + pad * 2
        if (!portrait) {
            val h = nameEm * LANDSCAPE_TAB_EM
            // Landscape example: nameEm 20 gives h 30, so the tab starts 16.5 above frameTop and
            // 13.5 of it lies inside the frame.
            val top = frameTop - h * OVERHANG
            return Rect(left, top, left + w, top + h)
        }
        val h = nameEm * PORTRAIT_TAB_EM
        val ceiling = textTop - TEXT_CLEAR * stageScale
        // The higher of the two candidate tops wins, so the tab clears the text ceiling, but the
        // floor keeps it from rising past the deck gap.
        val top = minOf(frameTop - h * OVERHANG, ceiling - h)
            .coerceAtLeast(frameTop - (DECK_GAP_STAGE - STAGE_CLEAR) * stageScale)
        // If the floor pushed the tab below the ceiling, its height shrinks to end at the ceiling,
        // but never below one em.
        return Rect(left, top, left + w, (if (top + h > ceiling) (ceiling - top).coerceAtLeast(nameEm) else h) + top)
    }

    /** Top of the name's glyph ink so that it sits vertically centered in the tab. */
    fun inkTop(tab: Rect, em: Float) = tab.top + (tab.height - em) / 2f

    /** Draw y for a name whose ink starts [glyphInkTop] below its draw origin. */
    fun drawY(tab: Rect, em: Float, glyphInkTop: Float) = inkTop(tab, em) - glyphInkTop
}
