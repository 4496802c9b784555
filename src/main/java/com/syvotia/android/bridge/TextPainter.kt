package com.syvotia.android.bridge

import android.graphics.Canvas
import com.syvotia.core.text.Reflow
import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextLang

/**
 * Measures and draws the engine's rich text onto an Android [Canvas] for one backend.
 * Widths and sizes are in pixels; `maxChars` > 0 caps a row at that many full-width characters;
 * `visible` counts the glyphs revealed so far.
 */
interface TextPainter {
    /** Glyphs [rich] reveals one by one (ruby counts its base only). */
    fun glyphCount(rich: RichText): Int

    /** Height of the whole text laid out in [maxWidth]. */
    fun measureHeight(
        rich: RichText,
        lang: TextLang,
        maxWidth: Float,
        sizePx: Float,
        maxChars: Float = 0f,
        reflow: Reflow = Reflow.KEEP_ALL,
    ): Float

    /** Height the first [visible] glyphs take in the same layout. */
    fun measureRevealedHeight(
        rich: RichText,
        lang: TextLang,
        maxWidth: Float,
        sizePx: Float,
        visible: Int,
        maxChars: Float = 0f,
        reflow: Reflow = Reflow.KEEP_ALL,
    ): Float

    /** Distance from a line's top to where the glyph ink starts, at [sizePx]. */
    fun glyphInkTop(sizePx: Float): Float

    /** Draws the first [visible] glyphs at ([x], [y]) and returns the whole text's height. */
    fun draw(
        canvas: Canvas,
        rich: RichText,
        lang: TextLang,
        x: Float,
        y: Float,
        maxWidth: Float,
        sizePx: Float,
        color: Int,
        visible: Int = Int.MAX_VALUE,
        maxChars: Float = 0f,
        reflow: Reflow = Reflow.KEEP_ALL,
    ): Float

    /**
     * Index of the glyph under ([localX], [localY]), relative to the text's origin, among the
     * first [visible] glyphs; -1 when none is hit or the painter keeps no glyph positions.
     */
    fun glyphIndexAt(
        rich: RichText,
        lang: TextLang,
        maxWidth: Float,
        sizePx: Float,
        maxChars: Float,
        reflow: Reflow,
        localX: Float,
        localY: Float,
        visible: Int,
    ): Int = -1
}
