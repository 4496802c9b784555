package com.syvotia.android.bridge

import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.LruCache
import com.syvotia.core.text.BilingualTextDecoder
import com.syvotia.core.text.Reflow
import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextItem
import com.syvotia.core.text.TextLang
import java.util.Locale

/**
 * Canvas/[TextPaint] text painter: decodes the rich text through the [BilingualTextDecoder] into
 * plain text and draws it with a [StaticLayout].
 */
class FallbackTextPainter(
    private val decoder: BilingualTextDecoder,
) : TextPainter {
    private val paints = HashMap<TextLang, TextPaint>()
    private val layouts = LruCache<String, StaticLayout>(96)

    /**
     * Per-language paint; only the allocation is cached, size, colour and shadow are re-applied
     * on every call.
     */
    private fun paint(
        lang: TextLang,
        sizePx: Float,
        color: Int,
    ): TextPaint =
        paints
            .getOrPut(lang) {
                TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
                    textLocale =
                        if (lang == TextLang.CN) Locale.SIMPLIFIED_CHINESE else Locale.JAPANESE
                }
            }.apply {
                textSize = sizePx
                this.color = color
                setShadowLayer(sizePx * 0.12f, 0f, sizePx * 0.06f, 0xD0000000.toInt())
            }

    override fun glyphCount(rich: RichText): Int = rich.baseCodes().size

    /**
     * Decodes [rich] into plain text, stopping once [limit] glyphs have been spent. Line breaks
     * after the budget is spent are dropped; [Reflow.JOIN_ALL] drops plain newlines.
     */
    private fun plain(
        rich: RichText,
        lang: TextLang,
        limit: Int,
        reflow: Reflow = Reflow.KEEP_ALL,
    ): String {
        val buf = StringBuilder()
        var spent = 0
        /** One glyph; false once the budget is spent. */
        fun add(code: Int): Boolean {
            if (spent >= limit) return false
            spent++
            // Codes below 32 use up budget but produce no character.
            if (code >= 32) buf.append(decoder.char(code, lang))
            return true
        }
        rich.items.forEach { item ->
            when (item) {
                is TextItem.Run -> item.codes.forEach { if (!add(it)) return buf.toString().trimEnd('\n') }
                is TextItem.Ruby -> item.base.forEach { if (!add(it)) return buf.toString().trimEnd('\n') }
                TextItem.NewLine ->
                    if (spent < limit && reflow != Reflow.JOIN_ALL) buf.append('\n')
                TextItem.PageBreak -> if (spent < limit) buf.append('\n')
                is TextItem.Wait -> Unit
            }
        }
        return buf.toString().trimEnd('\n')
    }

    private fun layout(
        text: String,
        lang: TextLang,
        width: Int,
        sizePx: Float,
        color: Int,
    ): StaticLayout {
        // Cached by language, width, size, colour and text; a cached layout keeps its own copy of
        // the paint, as the shared one is re-applied for the next call.
        val key = "${lang.ordinal}|$width|$sizePx|$color|$text"
        return layouts.get(key) ?: StaticLayout
            .Builder
            .obtain(text, 0, text.length, TextPaint(paint(lang, sizePx, color)), width.coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1.15f)
            .setIncludePad(false)
            .build()
            .also { layouts.put(key, it) }
    }

    /** The effective wrap width: the row width, squeezed to `maxChars` at CHARACTER advance. */
    private fun width(
        maxWidth: Float,
        sizePx: Float,
        maxChars: Float,
    ): Int = if (maxChars > 0f) minOf(maxWidth, maxChars * sizePx * 1.02f).toInt() else maxWidth.toInt()

    override fun measureHeight(
        rich: RichText,
        lang: TextLang,
        maxWidth: Float,
        sizePx: Float,
        maxChars: Float,
        reflow: Reflow,
    ): Float =
        plain(rich, lang, Int.MAX_VALUE, reflow)
            .takeIf { it.isNotEmpty() }
            ?.let { layout(it, lang, width(maxWidth, sizePx, maxChars), sizePx, 0xFFFFFFFF.toInt()).height.toFloat() }
            ?: 0f

    override fun measureRevealedHeight(
        rich: RichText,
        lang: TextLang,
        maxWidth: Float,
        sizePx: Float,
        visible: Int,
        maxChars: Float,
        reflow: Reflow,
    ): Float {
        if (visible <= 0) return 0f
        return plain(rich, lang, visible, reflow)
            .takeIf { it.isNotEmpty() }
            ?.let { layout(it, lang, width(maxWidth, sizePx, maxChars), sizePx, 0xFFFFFFFF.toInt()).height.toFloat() }
            ?: 0f
    }

    override fun glyphInkTop(sizePx: Float): Float {
        // How far the font's ascent reaches above 0.88 em, never negative.
        val fm = paint(TextLang.JP, sizePx, 0xFFFFFFFF.toInt()).fontMetrics
        return (-fm.ascent - sizePx * 0.88f).coerceAtLeast(0f)
    }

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
        // The full text decides the returned height, so the box keeps its final size while revealing.
        val text = plain(rich, lang, Int.MAX_VALUE, reflow)
        if (text.isEmpty()) return 0f
        val usedWidth = width(maxWidth, sizePx, maxChars)
        val layout = layout(text, lang, usedWidth, sizePx, color)
        // A huge reveal count means the whole text is shown.
        val shown = if (visible >= (1 shl 30) - 1) text else plain(rich, lang, visible, reflow)
        if (shown.isNotEmpty()) {
            // Reuse the cached full-text layout when nothing is hidden.
            val built = if (shown == text) layout else layout(shown, lang, usedWidth, sizePx, color)
            canvas.save()
            canvas.translate(x, y)
            built.draw(canvas)
            canvas.restore()
        }
        return layout.height.toFloat()
    }
}
