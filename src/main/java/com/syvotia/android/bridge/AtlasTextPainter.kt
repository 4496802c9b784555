/*
 * Lays out and draws engine rich text through a GlyphAtlasText and caches each computed layout, so
 * measuring, revealing, drawing and hit-testing the same text with the same parameters share one
 * layout. Every override except glyphCount and glyphInkTop goes through the private layout
 * function. That function looks up an access-ordered map keyed by the rich text's identity plus
 * language, width, size, character cap and reflow mode. A RichText with equal content but a new
 * instance therefore builds a fresh layout.
 */
package com.syvotia.android.bridge

import android.graphics.Canvas
import com.syvotia.android.render.GlyphAtlasText
import com.syvotia.core.ai.GlyphHit
import com.syvotia.core.text.Reflow
import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextLang

/**
 * [TextPainter] that lays out and draws text through a [GlyphAtlasText], caching the layouts it
 * builds.
 */
class AtlasTextPainter(val glyphs: GlyphAtlasText) : TextPainter {
    /** Layout cache key; the rich text is matched by identity, not by content. */
    private class Key(
        val rich: RichText,
        val lang: TextLang,
        val width: Float,
        val size: Float,
        val maxChars: Float,
        val reflow: Reflow,
    ) {
        /**
         * The rich text is compared with ===, so hashCode must use the identity hash for it to
         * stay consistent with this method.
         */
        override fun equals(other: Any?): Boolean =
            other is Key &&
                other.rich === rich &&
                other.lang == lang &&
                other.width == width &&
                other.size == size &&
                other.maxChars == maxChars &&
                other.reflow == reflow

        /**
         * Folds the same six fields with the usual 31 multiplier; Int overflow simply wraps.
         */
        override fun hashCode(): Int =
            ((((System.identityHashCode(rich) * 31 + lang.ordinal) * 31 + width.hashCode()) * 31 +
                size.hashCode()) * 31 + maxChars.hashCode()) * 31 + reflow.hashCode()
    }

    /** Bounded layout cache in access order; the least recently used entries are evicted. */
    private val cache =
        object : LinkedHashMap<Key, GlyphAtlasText.TextLayout>(64, 0.75f, true) {
            // LinkedHashMap calls this after every insertion; returning true evicts the eldest
            // entry, which in access order is the least recently read or written.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, GlyphAtlasText.TextLayout>?): Boolean {
                // With a cap of 160, inserting the 161st layout evicts one entry, so the map never
                // holds more than 160.
                val cap = 16 * 10
                return size > cap
            }
        }

    /**
     * getOrPut counts as an access on a hit, refreshing the entry's place in the eviction order.
     */
    private fun layout(
        rich: RichText,
        lang: TextLang,
        maxWidth: Float,
        sizePx: Float,
        maxChars: Float = 0f,
        reflow: Reflow = Reflow.KEEP_ALL,
    ): GlyphAtlasText.TextLayout =
        cache.getOrPut(Key(rich, lang, maxWidth, sizePx, maxChars, reflow)) {
            // Runs only on a cache miss, and the new layout is stored before it is returned.
            glyphs.layout(rich, lang, maxWidth, sizePx, maxChars, reflow)
        }

    /**
     * Needs no layout, so it bypasses the cache.
     */
    override fun glyphCount(rich: RichText): Int = glyphs.glyphCount(rich)

    override fun measureHeight(
        rich: RichText,
        lang: TextLang,
        maxWidth: Float,
        sizePx: Float,
        maxChars: Float,
        reflow: Reflow,
    ): Float = layout(rich, lang, maxWidth, sizePx, maxChars, reflow).height

    /**
     * Reuses the full layout and asks it for the height of the first visible glyphs, so a reveal
     * in progress builds nothing new.
     */
    override fun measureRevealedHeight(
        rich: RichText,
        lang: TextLang,
        maxWidth: Float,
        sizePx: Float,
        visible: Int,
        maxChars: Float,
        reflow: Reflow,
    ): Float = layout(rich, lang, maxWidth, sizePx, maxChars, reflow).revealedHeight(visible)

    /**
     * Example: with lineSpacing 1.25 and sizePx 40 this gives 10; a lineSpacing of 1 or less gives
     * 0.
     */
    override fun glyphInkTop(sizePx: Float): Float =
        // The extra line spacing above the glyph box, never negative.
        (sizePx * (glyphs.lineSpacing - 1f)).coerceAtLeast(0f)

    override fun draw(
        canvas: Canvas,
        rich: RichText,
        lang: TextLang,
        x: Float,
        y: Float,
        maxWidth: Float,
        sizePx: Float,
        color: Int,
        visible: Int,
        maxChars: Float,
        reflow: Reflow,
    ): Float {
        val layout = layout(rich, lang, maxWidth, sizePx, maxChars, reflow)
        glyphs.drawLayout(canvas, layout, lang, x, y, color, visible)
        // Returns the full layout height whatever visible is.
        return layout.height
    }

    override fun glyphIndexAt(
        rich: RichText,
        lang: TextLang,
        maxWidth: Float,
        sizePx: Float,
        maxChars: Float,
        reflow: Reflow,
        localX: Float,
        localY: Float,
        visible: Int,
    ): Int {
        val layout = layout(rich, lang, maxWidth, sizePx, maxChars, reflow)
        // Turns each laid-out glyph into a hit box of its index, x, top and advance.
        val boxes = layout.glyphs.map { GlyphHit.Box(it.index, it.x, it.top, it.advance) }
        // Rows are sizePx times lineSpacing tall, while each glyph box is sizePx tall.
        return GlyphHit.glyphIndexAt(boxes, sizePx * glyphs.lineSpacing, sizePx, localX, localY, visible)
    }
}
