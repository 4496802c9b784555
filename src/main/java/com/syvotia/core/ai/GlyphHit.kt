/*
 * Maps a local point to the index of the glyph under it, or -1: Y over pitch picks a row, X is
 * tested against each glyph's span in that row, and otherwise a small margin past either row end
 * still counts.
 */
package com.syvotia.core.ai

import kotlin.math.floor

object GlyphHit {

    data class Box(
        val index: Int,
        val x: Float,
        val top: Float,
        val advance: Float,
    )

    const val EDGE_TOLERANCE: Float = 0.35f

    fun glyphIndexAt(
        glyphs: List<Box>,
        pitch: Float,
        sizePx: Float,
        localX: Float,
        localY: Float,
        visibleGlyphs: Int = Int.MAX_VALUE,
    ): Int {
        if (pitch <= 0f || localY < 0f || glyphs.isEmpty()) return -1
        val row = floor(localY / pitch).toInt()
        // Rows come from flooring top by pitch, so at pitch 20 tops 0 and 19 both fall in row 0;
        // indices at or past visibleGlyphs are dropped.
        val candidates = glyphs.filter { it.index < visibleGlyphs && floor(it.top / pitch).toInt() == row }
        if (candidates.isEmpty()) return -1

        val under = candidates.firstOrNull { localX >= it.x && localX < it.x + it.advance }
        if (under != null) return under.index

        // Outside every glyph: accept a hit slightly before the row start or after the row end.
        val tolerance = sizePx * EDGE_TOLERANCE
        val firstInRow = candidates.minByOrNull { it.x }!!
        val lastInRow = candidates.maxByOrNull { it.x + it.advance }!!
        if (localX < firstInRow.x && localX >= firstInRow.x - tolerance) return firstInRow.index
        if (localX >= lastInRow.x + lastInRow.advance && localX < lastInRow.x + lastInRow.advance + tolerance) {
            return lastInRow.index
        }
        return -1
    }
}
