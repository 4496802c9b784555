package com.syvotia.android.game

import com.syvotia.core.text.DeckLayout

/**
 * The resolved layout rectangles for one screen size, all in dp. It is a pure
 * function of the input metrics, so a given window size always yields the
 * same geometry.
 *
 * In [BarPlacement.SIDE] mode the side margins are left empty for the black
 * background; in [BarPlacement.TOP] mode the margin above and below the stage
 * is used instead.
 */
data class GameGeometry(
    val portrait: Boolean,
    val placement: BarPlacement,
    /** Content area, in window coordinates. */
    val content: DpRect,
    /** The 16:9 stage rect, relative to [content]. */
    val stage: DpRect,
    /** Landscape: width of one side margin beside the stage (dp); 0 in portrait. */
    val side: Float,
    /** Landscape: height of the margin above the stage (dp); 0 in portrait. */
    val topBox: Float,
    /** Portrait: top of the HUD bar (dp). */
    val hudTop: Float,
    /** Portrait: height of the HUD bar (dp). */
    val hudHeight: Float,
    /** Portrait: the whole deck area below the stage. */
    val deck: DpRect?,
    /** Portrait: the ADV line rect (text + prompt). */
    val advFrame: DpRect?,
    /** Portrait: the choice-button column; null when there are no choices. */
    val choiceRect: DpRect?,
    val bothMode: DeckLayout.BothMode,
) {
    /**
     * Shortcuts over [stage]. In portrait the width drops below the window width once the height
     * left above the deck's minimum can't fit a full-width 16:9 stage, and it is 0 when no height
     * is left.
     */
    val stageWidth: Float get() = stage.width
    val stageHeight: Float get() = stage.height
}
