package com.syvotia.android.game

import androidx.compose.ui.geometry.Rect

/**
 * Name row geometry: the AI-reading and voice pills sit right-aligned on the
 * name row, and the nameplate is fitted into the width left beside them.
 */
object AdvPills {
	/** The rim AI toggle shows only outside portrait. */
	fun showsRimAi(jpEmpty: Boolean, portrait: Boolean): Boolean =
		showsAi(jpEmpty) && !portrait

	/** AI shows whenever there is JP text to read. */
	fun showsAi(jpEmpty: Boolean): Boolean = !jpEmpty

	/**
	 * Nameplate width: the glyph width, padding on both sides, and a scaled
	 * gap between each pair of parts.
	 */
	fun nameplateWidth(glyphWidth: Float, parts: Int, pad: Float, s: Float): Float =
		glyphWidth + pad * 2f + NAME_PART_GAP * s * (parts - 1).coerceAtLeast(0)

	/**
	 * Pick the largest nameplate this bar can fit, and the AI button form to
	 * make room for it. If the full-size plate fits beside the long AI pill it
	 * is kept as is; otherwise the plate is scaled, with the short AI pill when
	 * AI shows. A joined name scaled below [NAME_MIN_SCALE] falls back to its
	 * first part alone when that reads at least as large.
	 */
	fun fitNameplate(
		nameLeft: Float,
		partWidths: List<Float>,
		pad: Float,
		s: Float,
		anchorRight: Float,
		showAi: Boolean,
		showVoice: Boolean,
	): NameFit {
		val parts = partWidths.size
		val glyph = partWidths.sum()
		// Width left for the plate beside the long AI pill and a 10*s gap, counted from nameLeft.
		val full = anchorRight -
			pillsWidth(showAi, showVoice, shortAi = false, s) - NAME_GAP * s - nameLeft
		// A full-size plate that fits keeps scale 1 and every part, and AI stays in its long form.
		if (nameplateWidth(glyph, parts, pad, s) <= full) return NameFit(false, 1f, parts)
		val avail = anchorRight -
			pillsWidth(showAi, showVoice, shortAi = showAi, s) - NAME_GAP * s - nameLeft
		// Fallback budget: the short AI pill when AI shows, otherwise the same width as before.
		val ratio = scaleToFit(avail, glyph, parts, pad, s)
		// An empty or one-part name never reaches partWidths[0]. With no parts the glyph width is
		// 0, so the scale is 1.
		if (ratio >= NAME_MIN_SCALE || parts <= 1) return NameFit(showAi, ratio, parts)
		// The joined name is too small: try the first part alone.
		val single = scaleToFit(avail, partWidths[0], 1, pad, s)
		// On a tie, the first part alone is chosen.
		return if (single >= ratio) NameFit(showAi, single, 1) else NameFit(showAi, ratio, parts)
	}

	/** Glyph scale that lets [parts] parts fit in [avail], clamped to 0..1. */
	private fun scaleToFit(
		avail: Float,
		glyph: Float,
		parts: Int,
		pad: Float,
		s: Float,
	): Float {
		// There is nothing to scale, and returning 1 also avoids dividing by zero.
		if (glyph <= 0f) return 1f
		// Padding and part gaps don't scale. For example, avail 200, pad 8, s 1 and two parts give
		// spacing 28, so 230 of glyphs scale to 172 / 230 ≈ 0.75.
		val spacing = nameplateWidth(0f, parts, pad, s)
		return ((avail - spacing) / glyph).coerceIn(0f, 1f)
	}

	/** Placed voice and AI pills, their touch areas, and the AI label. */
	data class Layout(
		val aiPill: Rect?,
		val voicePill: Rect?,
		val aiTouch: Rect?,
		val voiceTouch: Rect?,
		val aiLabel: String,
	) {
		/** Left edge of the leftmost pill, or infinity when there is none. */
		val pillsLeft: Float
			get() = (aiPill ?: voicePill)?.left ?: Float.POSITIVE_INFINITY
	}

	/**
	 * Place the AI-reading and voice-replay pills.
	 *
	 * The voice pill sits at [anchorRight], the AI pill left of it. Touch areas
	 * span from above the pills down to just above [textTop], are at least
	 * [minPx] wide and stay inside 0..[canvasWidth]. With both pills the two
	 * touch areas meet at the midpoint between the pills, so they never overlap.
	 */
	fun layout(
		anchorRight: Float,
		top: Float,
		textTop: Float,
		s: Float,
		showAi: Boolean,
		showVoice: Boolean,
		shortAi: Boolean,
		minPx: Float,
		canvasWidth: Float,
	): Layout {
		val label = if (shortAi) AI_SHORT_LABEL else AI_LABEL
		val pillTop = pillTop(top, s)
		val pillBottom = pillTop + PILL_H * s
		val voice = if (showVoice) Rect(
			left = anchorRight - VOICE_W * s,
			top = pillTop,
			right = anchorRight,
			bottom = pillBottom,
		) else null
		val aiRight = voice?.let { it.left - PILL_GAP * s } ?: anchorRight
		val ai = if (showAi) Rect(
			left = aiRight - (if (shortAi) AI_SHORT_W else AI_W) * s,
			top = pillTop,
			right = aiRight,
			bottom = pillBottom,
		) else null
		val zoneBottom = textTop - 2f * s
		val ext = TOUCH_EXT * s
		// The smaller y wins, so the zone is at least minPx tall even when the pills sit low.
		val zoneTop = minOf(pillTop - ext, zoneBottom - minPx)
		val touchAi: Rect?
		val touchVoice: Rect?
		if (ai == null || voice == null) {
			// A lone pill gets its own touch area (see [single]).
			touchAi = ai?.let { single(ext, minPx, canvasWidth, zoneTop, zoneBottom, it) }
			touchVoice = voice?.let { single(ext, minPx, canvasWidth, zoneTop, zoneBottom, it) }
		} else {
			// Both pills: split the touch band at the midpoint between them.
			val seam = (ai.right + voice.left) / 2f
			// The voice area reaches ext past its pill and at least minPx right of the seam,
			// clipped to the canvas.
			val vR = maxOf(voice.right + ext, seam + minPx).coerceAtMost(canvasWidth)
			// When clipping leaves less than minPx, the split moves left to keep the voice area
			// minPx wide.
			val split = minOf(seam, vR - minPx)
			// The AI area starts at least minPx left of the split, but never left of 0.
			val aiL = minOf(ai.left - ext, split - minPx).coerceAtLeast(0f)
			touchAi = Rect(aiL, zoneTop, split, zoneBottom)
			touchVoice = Rect(split, zoneTop, vR, zoneBottom)
		}
		return Layout(ai, voice, touchAi, touchVoice, label)
	}

	// Touch area for a single pill: centred on it, at least minPx wide, kept on
	// the canvas, spanning the touch zone's height.
	private fun single(
		ext: Float,
		minPx: Float,
		canvasWidth: Float,
		zoneTop: Float,
		zoneBottom: Float,
		pill: Rect,
	): Rect {
		val w = maxOf(pill.width + 2f * ext, minPx)
		// The left-edge clamp runs last, so an area wider than the canvas starts at 0 and runs
		// past its right edge.
		val left = (pill.center.x - w / 2f).coerceAtMost(canvasWidth - w).coerceAtLeast(0f)
		return Rect(left = left, top = zoneTop, right = left + w, bottom = zoneBottom)
	}

	/** Pill top, raised above [top] by 0.55 of the pill height. */
	fun pillTop(top: Float, s: Float): Float = top - PILL_H * s * 0.55f

	/** Total pill span for the nameplate budget. */
	fun pillsWidth(showAi: Boolean, showVoice: Boolean, shortAi: Boolean, s: Float): Float =
		((if (showAi) (if (shortAi) AI_SHORT_W else AI_W) else 0f) +
			(if (showVoice) VOICE_W else 0f) +
			(if (showAi && showVoice) PILL_GAP else 0f)) * s

	// Pill widths and labels, long and short AI form.
	const val AI_W = 108f
	const val AI_SHORT_W = 86f
	const val AI_LABEL = "AI解读"
	const val AI_SHORT_LABEL = "解读"

	const val VOICE_W = 92f
	const val PILL_H = 36f
	const val PILL_GAP = 10f
	/** Extension of the touch areas around the pills (dp). */
	const val TOUCH_EXT = 8f
	/** Joined nameplates keep at least this scale before one part is shown alone. */
	const val NAME_MIN_SCALE = 0.75f
	/** Gap between nameplate parts (dp). */
	const val NAME_PART_GAP = 12f
	/** Gap between the nameplate and the pills (dp). */
	const val NAME_GAP = 10f

	/** A determined fit: whether the AI pill is short, the glyph scale, and how
	 * many name parts to paint. */
	data class NameFit(val shortAi: Boolean, val glyphScale: Float, val parts: Int)
}
