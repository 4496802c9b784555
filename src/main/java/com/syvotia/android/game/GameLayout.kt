package com.syvotia.android.game

import com.syvotia.android.data.DisplayLang
import com.syvotia.core.text.DeckLayout
import kotlin.math.max
import kotlin.math.min

object GameLayout {
    /** Minimum side margin for the bar to sit beside the stage in landscape. */
    const val SIDE_MIN_DP = 60f
    /** Minimum top margin for the bar to sit above the stage in landscape. */
    const val TOP_MIN_DP = 56f
    /** Height of the portrait bottom bar. */
    const val HUD_HEIGHT_DP = 48f

    fun compute(
        wDp: Float,
        hDp: Float,
        insetTopDp: Float,
        insetBottomDp: Float,
        textScale: Float,
        lang: DisplayLang,
        /** Whether the page offers choice buttons. */
        hasChoices: Boolean,
        /** Whether the page shows an ADV line alongside the choices. */
        hasLine: Boolean,
    ): GameGeometry {
        // A square window takes the landscape path.
        return if (hDp > wDp) {
            portrait(wDp, hDp, insetTopDp, insetBottomDp, textScale, lang,
                hasChoices, hasLine)
        } else {
            landscape(wDp, hDp)
        }
    }

    private fun landscape(w: Float, h: Float): GameGeometry {
        // Fit 16:9 inside the window. For example, 1000x400 dp gives stageW = min(1000, 711.1) =
        // 711.1, stageH = 400, side = 144.4 and topBox = 0, so the bar goes to the SIDE.
        val stageW = min(w, h * 16f / 9f)
        val stageH = stageW * 9f / 16f
        val side = (w - stageW) / 2f
        val topBox = (h - stageH) / 2f
        // Only one of side and topBox can be nonzero, because the stage fills either the full
        // width or the full height. A margin below its minimum falls back to OVERLAY.
        val placement = when {
            side >= SIDE_MIN_DP -> BarPlacement.SIDE
            topBox >= TOP_MIN_DP -> BarPlacement.TOP
            else -> BarPlacement.OVERLAY
        }
        val stage = DpRect(side, topBox, side + stageW, topBox + stageH)
        // Content is the stage itself in window coordinates, so the stage is at 0,0 relative to
        // it.
        return GameGeometry(
            portrait = false,
            placement = placement,
            content = stage,
            stage = DpRect(0f, 0f, stageW, stageH),
            side = side,
            topBox = topBox,
            hudTop = 0f,
            hudHeight = 0f,
            deck = null,
            advFrame = null,
            choiceRect = null,
            bothMode = DeckLayout.BothMode.TWO_COL,
        )
    }

    private fun portrait(
        w: Float,
        h: Float,
        insetTop: Float,
        insetBottom: Float,
        textScale: Float,
        lang: DisplayLang,
        hasChoices: Boolean,
        hasLine: Boolean,
    ): GameGeometry {
        // The HUD anchors the bottom above the nav-bar inset; the content
        // area is what remains between the top inset and the HUD.
        val hudTop = h - insetBottom - HUD_HEIGHT_DP
        // This goes negative when the insets and HUD exceed the height. The max() clamps below
        // keep the rects from inverting.
        val usable = hudTop - insetTop
        // The 16:9 stage gets whatever height is left after the deck's minimum.
        val mode = DeckLayout.bothMode(DeckLayout.textWidth(w - 32f), textScale)
        val stacked = lang == DisplayLang.BOTH && mode == DeckLayout.BothMode.STACKED
        val deckFloor = DeckLayout.minDeckDp(textScale, stacked)
        // For example, w = 400, usable = 500 and deckFloor = 300 give stageW = min(400, 355.6) =
        // 355.6 and stageH = 200.
        val stageW = min(w, max(0f, usable - deckFloor) * 16f / 9f)
        val stageH = stageW * 9f / 16f

        val stageLeft = (w - stageW) / 2f
        val frameTop = stageH + 20f
        // The deck is inset 16 dp from each side, starts 20 dp below the stage and ends 8 dp above
        // the HUD. Its bottom is clamped so the height is never negative.
        val deck = DpRect(DeckLayout.DECK_SIDE_DP, frameTop, w - DeckLayout.DECK_SIDE_DP, max(frameTop, usable - DeckLayout.DECK_BOTTOM_DP))
        val advFrame: DpRect
        val choiceRect: DpRect?
        if (hasChoices && hasLine) {
            // Split the deck: the ADV line with its prompt on top, choices below.
            val promptHeight = DeckLayout.promptHeight(deck.height, textScale, stacked)
            advFrame = deck.copy(bottom = deck.top + promptHeight)
            // Choices start 8 dp under the line. They collapse to zero height rather than
            // inverting when the prompt fills the deck.
            choiceRect = DpRect(deck.left, advFrame.bottom + DeckLayout.CHOICE_GAP_DP, deck.right,
                max(advFrame.bottom + DeckLayout.CHOICE_GAP_DP, deck.bottom))
        } else {
            advFrame = deck
            choiceRect = if (hasChoices) deck else null
        }

        return GameGeometry(
            portrait = true,
            placement = BarPlacement.PORTRAIT_BAR,
            content = DpRect(0f, insetTop, w, max(insetTop, hudTop)),
            stage = DpRect(stageLeft, 0f, stageLeft + stageW, stageH),
            side = 0f,
            topBox = 0f,
            hudTop = hudTop,
            hudHeight = HUD_HEIGHT_DP,
            deck = deck,
            advFrame = advFrame,
            choiceRect = choiceRect,
            bothMode = mode,
        )
    }
}
