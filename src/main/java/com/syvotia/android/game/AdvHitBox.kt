package com.syvotia.android.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.syvotia.android.bridge.TextPainter
import com.syvotia.android.data.DisplayLang
import com.syvotia.core.engine.DialogueLine
import com.syvotia.core.text.Reflow
import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextLang
import kotlin.math.abs
import kotlin.math.max

/**
 * Geometry of the ADV window published by the renderers during the draw pass, read by the
 * JP glyph hit-test, plus the per-line body scroll state.
 */
class AdvHitBox {
    // Geometry read by the input hit-test and written by the draw pass → @Volatile for
    // cross-thread visibility.
    @Volatile var jp: JpBox? = null
    @Volatile var voiceRect: Rect? = null
    @Volatile var aiRect: Rect? = null
    @Volatile var minTolPx: Float = 0f
    /** Debug-frame mode. */
    @Volatile var frameMode: Boolean = false

    // Full window rect; reset to `Rect.Zero` by [clearGeometry] so a stale rect is never used.
    @Volatile var windowRect: Rect = Rect.Zero

    // ── Window body scroll ──
    @Volatile var availHeight: Float = 0f
    @Volatile var contentHeight: Float = 0f   // total content px (in-body)
    @Volatile var maxScrollPx: Float = 0f
    var scrollY: Float by mutableFloatStateOf(0f) // clamped 0..maxScrollPx
    @Volatile var userScrolled: Boolean = false
    /** Latched "follow the reveal" flag; reset whenever the line / lang / scale changes. */
    private var nearBottomWhileTyping: Boolean = false
    private var scrollLine: DialogueLine? = null
    private var scrollLang: DisplayLang? = null
    /**
     * -1 matches no real scale, so the first syncLine always re-arms.
     */
    private var scrollScale: Float = -1f

    /** Re-arm the per-line scroll state when the line / lang / scale changes. */
    internal fun syncLine(line: DialogueLine, lang: DisplayLang, textScale: Float) {
        // The line is compared by identity, so an equal but new DialogueLine still resets the
        // scroll.
        if (line !== scrollLine || lang != scrollLang || textScale != scrollScale) {
            scrollLine = line; scrollLang = lang; scrollScale = textScale
            scrollY = 0f; userScrolled = false; nearBottomWhileTyping = false
            maxScrollPx = 0f; contentHeight = 0f
        }
    }

    /** Resolve the auto-scroll offset once layout + maxScroll are known: clamp, clear
     *  userScrolled when nothing overflows, and catch up stepwise toward
     *  `revealedHeight − avail`. Returns the resolved scroll offset. */
    internal fun resolveScrollY(
        maxScroll: Float, avail: Float, revealedHeight: Float, waiting: Boolean, stageScale: Float,
    ): Float {
        maxScrollPx = maxScroll
        // Nothing overflows (0.5 px or less): reset the offset and both flags.
        if (maxScroll <= 0.5f) { nearBottomWhileTyping = false; userScrolled = false; if (scrollY != 0f) scrollY = 0f; return 0f }
        var y = scrollY.coerceIn(0f, maxScroll)
        if (!userScrolled) {
            // Latch following once the revealed text fills 70% of the body while typing. For
            // example, with avail 400 this happens at revealed 280.
            if (!waiting && revealedHeight >= 0.7f * avail) nearBottomWhileTyping = true
            if (!waiting || nearBottomWhileTyping) {
                val desired = (revealedHeight - avail).coerceIn(0f, maxScroll)
                // Step by a quarter of the gap, at least 3 px × stageScale, without overshooting.
                // For example, y 0, desired 100, scale 1 gives 25.
                if (desired > y + 0.5f) y = (y + max((desired - y) * 0.25f, stageScale * 3f)).coerceAtMost(desired)
                else if (!waiting && desired < y - 0.5f) y = desired  // backward
                // When waiting and caught up, snap to the target and drop the latch.
                if (waiting && y >= desired - 0.5f) { nearBottomWhileTyping = false; y = desired }
            }
        } else nearBottomWhileTyping = false
        // Sub-0.05 px changes are not written back to the state.
        if (abs(y - scrollY) > 0.05f) scrollY = y
        return y
    }

    /** Manual scroll: latch `userScrolled` and move `scrollY` by `dyFinger`, clamped
     *  0..maxScrollPx. A no-op while it doesn't overflow. */
    fun scrollBy(dyFinger: Float) {
        val maxScroll = maxScrollPx
        if (maxScroll <= 0.5f) return
        userScrolled = true; nearBottomWhileTyping = false
        // A positive dyFinger (finger moving down) scrolls toward the top.
        scrollY = (scrollY - dyFinger).coerceIn(0f, maxScroll)
    }

    /**
     * Scroll offset and userScrolled survive; only geometry and maxScrollPx are reset.
     */
    fun clearGeometry() { jp = null; voiceRect = null; aiRect = null; windowRect = Rect.Zero; maxScrollPx = 0f; frameMode = false }

    /**
     * Glyph hit-test: full-string glyph index at [p] against the JP block via the `TextPainter`
     * re-measure, limited to the `visibleGlyphs` reveal cap. Outside [jp]'s x band (± tol) or
     * past `clipTop/clipBottom` → −1.
     */
    fun glyphAt(painter: TextPainter, p: Offset): Int {
        val b = jp ?: return -1
        // Horizontal tolerance is 35% of the glyph size, floored at minTolPx. For example, sizePx
        // 40 gives 14 px.
        val tol = max(b.sizePx * 0.35f, minTolPx)
        if (p.x < b.x - tol || p.x > b.x + b.width + tol) return -1
        if (p.y < b.clipTop || p.y > b.clipBottom) return -1
        // The tap is passed relative to the block origin.
        return painter.glyphIndexAt(b.rich, TextLang.JP, b.width, b.sizePx, b.maxChars, b.reflow, p.x - b.x, p.y - b.y, b.visibleGlyphs)
    }

    /**
     * Stored JP-block geometry the [glyphAt] hit-test reproduces with the `TextPainter`.
     * [visibleGlyphs] is the reveal cap; [clipTop]/[clipBottom] clip the tap vertically.
     */
    class JpBox(
        val rich: RichText, val x: Float, val y: Float, val width: Float, val sizePx: Float,
        val maxChars: Float, val reflow: Reflow, val visibleGlyphs: Int, val clipTop: Float, val clipBottom: Float,
    )
}
