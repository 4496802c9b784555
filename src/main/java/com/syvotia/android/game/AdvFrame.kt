package com.syvotia.android.game

import com.syvotia.core.text.DeckLayout

/**
 * Placement of the ADV dialogue frame: its edges, scale and the both-languages layout mode.
 */
data class AdvFrame(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val scale: Float,
    val bothMode: DeckLayout.BothMode,
) {
    /**
     * Derived from the edges, not stored. For example, left 10 and right 110 give width 100.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
