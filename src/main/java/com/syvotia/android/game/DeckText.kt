package com.syvotia.android.game

/**
 * The deck's dialogue layout as pure functions of geometry and measured heights.
 */
object DeckText {
	/** Text block's top edge, inside the bar's padding. */
	fun textTop(frameTop: Float, pad: Float): Float = frameTop + pad * 1.25f

	/**
	 * Height available for text: from the text top down to the bar's bottom
	 * less its bottom padding.
	 */
	fun avail(frameBottom: Float, pad: Float, textTop: Float): Float =
		frameBottom - pad * 0.6f - textTop

	/**
	 * Where the JP half starts: below the CN half plus a gap, shifted up by the
	 * scroll offset.
	 */
	fun jpTop(textTop: Float, hCn: Float, gapPx: Float, scrollY: Float): Float =
		textTop + hCn + gapPx - scrollY

	/**
	 * Where the wait mark goes: at the content's end plus a gap, but no lower
	 * than just above the bar's bottom.
	 */
	fun waitMarkY(contentEnd: Float, markGapPx: Float, frameBottom: Float, pad: Float): Float =
		minOf(contentEnd + markGapPx, frameBottom - pad * 0.36f)

	/**
	 * Stacked reveal height from measured heights: the full CN half, the gap and
	 * the revealed JP part once any JP is visible, otherwise the revealed CN part.
	 */
	fun stackedRevealedHeight(
		hCn: Float,
		gapPx: Float,
		revealedCn: Float,
		revealedJp: Float,
		visibleJp: Int,
	): Float = if (visibleJp > 0) hCn + gapPx + revealedJp else revealedCn
}
