package com.syvotia.android.game

import com.syvotia.core.text.Reflow
import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextLang

/**
 * One styled text block of a page with its language, size, color, visible
 * count, character limit and reflow mode.
 */
data class Block(
	val rich: RichText,
	val lang: TextLang,
	val size: Float,
	val color: Int,
	val visible: Int,
	val maxChars: Float = 0f,
	val reflow: Reflow = Reflow.KEEP_ALL,
)
