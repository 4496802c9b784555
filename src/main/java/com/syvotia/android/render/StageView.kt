package com.syvotia.android.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.syvotia.core.engine.StageState
import com.syvotia.core.engine.TransitionKind
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The playfield: a [View] that draws [StageState] pictures scaled to fit a 1280×720 stage, with
 *  - cut, fade and **mask** transitions (the new picture is drawn into an offscreen layer and
 *    cut by the GRP mask through `DST_IN`);
 *  - **tint and flash as a colour-matrix filter** on the bitmap paints;
 *  - screen shake and falling snow.
 */
class StageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    var cache: AssetImageCache? = null
        set(value) {
            field = value
            if (value != null && pending != null && composeJob?.isActive != true) {
                val p = pending; pending = null; startCompose(p!!)
            }
        }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var composeJob: Job? = null
    private var pending: StageState? = null
    private var requested: StageState? = null   // newest stage given (vs `currentState` = last presented)

    private var current: Bitmap? = null
    private var previous: Bitmap? = null
    private var currentState: StageState? = null
    private var transitionKind: TransitionKind = TransitionKind.CUT
    private var transitionMs = 0L
    private var transitionStart = 0L
    private var maskReverse = false
    private var maskFlipX = false
    private var maskFlipY = false
    private var mask: Bitmap? = null

    private var tintFrom = 0x808080; private var tintTo = 0x808080
    private var tintStart = 0L; private var tintMs = 0L
    private var flashStart = 0L; private var flashIn = 0L; private var flashOut = 0L
    private var flashColor = 0x808080; private var flashSerial = 0

    private val stageRect = RectF()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val fadePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val maskPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    private val maskMatrix = ColorMatrix()
    private val fillPaint = Paint()
    private val snowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    private val snow = SnowField(SNOW_FLAKES)
    private var lastFrameMs = 0L

    /** The on-screen rect the stage bitmap is actually drawn into (same scale the hotspots use). */
    fun getStageBoundsOnScreen(): RectF = RectF(stageRect)
    fun isTransitioning(): Boolean = previous != null

    /** Set the target stage; it is composed now, or queued while another compose runs. */
    fun setStage(stage: StageState) {
        // A stage equal to the last request is ignored, even if it is still queued or being
        // composed.
        if (stage == requested) return          // already targeting an equal stage
        requested = stage
        // Only the newest queued stage is kept, so stages requested while a compose runs are
        // skipped.
        if (composeJob?.isActive == true) { pending = stage; return }   // a compose is mid-flight: queue this one
        startCompose(stage)
    }

    private fun startCompose(stage: StageState) {
        // Same cut as the one already shown: reuse the bitmap, skip work.
        val cur = current
        // Presenting an unchanged serial starts no transition; the queue is drained right away
        // because no job will do it.
        if (cur != null && currentState?.serial == stage.serial) { present(stage, cur, mask); pending?.let { pending = null; startCompose(it) }; return }
        // Without a cache the stage stays queued; setting `cache` starts it.
        val cache = cache ?: run { pending = stage; return }
        composeJob = scope.launch {
            try {
                val bmp = StageComposer.compose(stage, cache)
                val mk = if (stage.transition.kind == TransitionKind.MASK) stage.transition.mask else null
                val maskBmp = mk?.let { cache.get("grp", it) }
                present(stage, bmp, maskBmp)
            } catch (e: CancellationException) {
                // Rethrown so that release() really stops the job; the generic catch below would
                // otherwise swallow it and start the queued stage.
                throw e
            } catch (e: Exception) { Log.w(TAG, "stage compose failed", e) }
            val next = pending; pending = null
            if (next != null) startCompose(next)   // run the queued stage
        }
    }

    private fun present(stage: StageState, bmp: Bitmap, maskBmp: Bitmap?) {
        val before = currentState
        val isNewCut = before?.serial != stage.serial

        val tr = stage.transition
        // Start a stage transition only when a new picture (different serial) is presented.
        if (isNewCut && before != null && tr.kind != TransitionKind.CUT && tr.durationMs > 0 &&
            (tr.kind != TransitionKind.MASK || maskBmp != null)) {
            // If a transition is still running, its outgoing bitmap is dropped and the last
            // presented picture becomes the new outgoing one.
            previous = current
            transitionKind = tr.kind
            maskReverse = tr.reverse; maskFlipX = tr.flipX; maskFlipY = tr.flipY
            transitionMs = tr.durationMs
            transitionStart = SystemClock.uptimeMillis()
            // DST_IN reads the mask's alpha channel, so the bitmap has to be treated as having
            // alpha.
            maskBmp?.setHasAlpha(true)
            mask = maskBmp
        } else if (isNewCut) { previous = null; mask = null }   // CUT / zero-length / missing mask

        // Tint fade: when the tint value changes, start at the old sampled tint.
        if (before == null || before.tint != stage.tint) {
            val now = SystemClock.uptimeMillis()
            // Starting from the tint sampled now means a change arriving mid-fade continues from
            // the colour on screen. The first stage gets no fade because from == to.
            tintFrom = if (before == null) stage.tint else tintAt(now); tintTo = stage.tint
            tintStart = now; tintMs = stage.tintFadeMs
        }
        // Flash pulse.
        if (before != null && stage.flashSerial != flashSerial &&
            stage.flashSerial != before.flashSerial
        ) {
            flashColor = stage.flashColor; flashIn = stage.flashInMs; flashOut = stage.flashOutMs
            flashStart = SystemClock.uptimeMillis()
        }
        // Recorded even when no flash starts, so the first stage never flashes and a serial is
        // replayed at most once.
        flashSerial = stage.flashSerial

        current = bmp; currentState = stage
        invalidate()
    }

    /** The transition finished animating → drop the outgoing bitmap. */
    fun finishTransition() { previous = null; mask = null; invalidate() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example: 2400×1080 gives sc = min(1.875, 1.5) = 1.5, a 1920×1080 stage and ox = 240 of
        // side bars.
        val sc = minOf(w / 1280f, h / 720f)
        val dw = 1280 * sc; val dh = 720 * sc
        val ox = (w - dw) / 2f; val oy = (h - dh) / 2f
        stageRect.set(ox, oy, ox + dw, oy + dh)
    }

    private val stageBounds = RectF(0f, 0f, 1280f, 720f)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.BLACK)
        // Empty until the first layout; nothing but black is drawn then.
        if (stageRect.isEmpty) return
        val now = SystemClock.uptimeMillis()
        // The first frame after attach assumes 16 ms, and gaps are capped at 100 ms so snow
        // doesn't jump after a pause.
        val dt = if (lastFrameMs == 0L) 16L else (now - lastFrameMs).coerceIn(0, 100)
        lastFrameMs = now
        val st = currentState
        canvas.save()
        canvas.clipRect(stageRect)
        canvas.translate(stageRect.left, stageRect.top)
        val sx = stageRect.width() / 1280
        canvas.scale(sx, sx)

        var keepAnimating = false
        // Stage-absolute shake offset (doesn't touch the hit-test rect / up button).
        val sh = st?.shake ?: 0
        if (sh != 0) {
            // Only the magnitude of `shake` matters, capped at 24 stage pixels (MAX_SHAKE_PX). The
            // vertical swing is 0.6 of that, at 23 Hz horizontally and 17 Hz vertically.
            val mag = minOf(abs(sh), MAX_SHAKE_PX).toFloat()
            val t = now / 1000.0 * 2 * PI
            canvas.translate((Math.sin(t * 23) * mag).toFloat(), ((Math.sin(t * 17 + 1.3) * mag * 0.6f).toFloat()))
            keepAnimating = true
        }
        // Tint / flash paint filter.
        val tint = tintAt(now)
        val flashed = flashAt(now, tint)
        val tf = tintFilter(flashed ?: tint)
        bitmapPaint.colorFilter = tf; fadePaint.colorFilter = tf
        // flashAt has already cleared flashStart once the pulse ends, so this stops requesting
        // frames on that same frame.
        if ((tintMs > 0 && now - tintStart < tintMs) || flashStart != 0L) keepAnimating = true

        val cur = current
        val prev = previous
        if (prev != null && cur != null) {
            val p = ((now - transitionStart).toFloat() / max(1L, transitionMs)).coerceIn(0f, 1f)
            canvas.drawBitmap(prev, null, stageBounds, bitmapPaint)
            val mk = mask
            // Mask wipe: the new picture is drawn into a layer, then cut by the mask's alpha ramp.
            if (transitionKind == TransitionKind.MASK && mk != null) {
                // The layer keeps DST_IN from cutting into `prev`, which is already drawn
                // underneath; only the new picture is masked.
                val count = canvas.saveLayer(stageBounds, null)
                canvas.drawBitmap(cur, null, stageBounds, bitmapPaint)   // the new picture into an offscreen layer
                maskPaint.colorFilter = ColorMatrixColorFilter(maskAlphaMatrix(p, maskReverse))
                if (maskFlipX || maskFlipY) {
                    canvas.save()
                    // Flipping about the stage centre (640, 360) keeps the mirrored mask covering
                    // the same 1280×720 area.
                    canvas.scale(if (maskFlipX) -1f else 1f, if (maskFlipY) -1f else 1f, 640f, 360f)
                    canvas.drawBitmap(mk, null, stageBounds, maskPaint)
                    canvas.restore()
                } else {
                    canvas.drawBitmap(mk, null, stageBounds, maskPaint)
                }
                canvas.restoreToCount(count)
            } else {
                fadePaint.alpha = (255 * p).toInt()
                canvas.drawBitmap(cur, null, stageBounds, fadePaint)
            }
            // The final frame is drawn at p = 1 before the outgoing bitmap is released, and
            // isTransitioning() turns false afterwards.
            if (p >= 1f) { previous = null; mask = null }
            keepAnimating = true
        } else if (cur != null) {
            canvas.drawBitmap(cur, null, stageBounds, bitmapPaint)
        }

        // Weather: any weather is drawn as falling snow.
        if (st?.weather != null) { snow.step(dt); snow.draw(canvas, snowPaint); keepAnimating = true }

        canvas.restore()
        if (keepAnimating) postInvalidateOnAnimation()
    }

    private fun tintAt(now: Long): Int {
        if (tintMs <= 0 || now - tintStart >= tintMs) return tintTo
        val p = ((now - tintStart).toFloat() / tintMs).coerceIn(0f, 1f)
        return lerpRgb(tintFrom, tintTo, p)
    }
    private fun flashAt(now: Long, base: Int): Int? {
        if (flashStart == 0L) return null
        val t = now - flashStart
        return when {
            // With flashIn = 0 this branch is skipped and the pulse starts at full flashColor.
            t < flashIn -> lerpRgb(base, flashColor, t.toFloat() / max(1L, flashIn))
            t < flashIn + flashOut -> lerpRgb(flashColor, base, (t - flashIn).toFloat() / max(1L, flashOut))
            else -> { flashStart = 0L; null }
        }
    }
    private fun lerpRgb(a: Int, b: Int, p: Float): Int {
        fun ch(shift: Int): Int {
            val ca = (a ushr shift) and 0xFF; val cb = (b ushr shift) and 0xFF
            return (ca + (cb - ca) * p.coerceIn(0f, 1f)).toInt() and 0xFF
        }
        return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /** Neutral tint 0x808080 is a no-op; channels below 0x80 scale RGB down, channels above add an offset. */
    private fun tintFilter(tint: Int): ColorMatrixColorFilter? {
        if (tint == 0x808080) return null
        val g = intArrayOf((tint ushr 16) and 0xFF, (tint ushr 8) and 0xFF, tint and 0xFF)
        // c*a + b
        val a = FloatArray(3) { i -> (g[i].toFloat() * 2f / 255f).coerceAtMost(1f) }
        // Worked values: channel 0x40 gives a ≈ 0.50, b = 0, so it is halved; 0xC0 gives a = 1, b
        // = 128, so 128 is added; 0x80 gives a = 1, b = 0.
        val b = FloatArray(3) { i -> (g[i] * 2f - 256f).coerceIn(0f, 255f) }
        val m = ColorMatrix(floatArrayOf(
            a[0], 0f, 0f, 0f, b[0],
            0f, a[1], 0f, 0f, b[1],
            0f, 0f, a[2], 0f, b[2],
            0f, 0f, 0f, 1f, 0f,
        ))
        return ColorMatrixColorFilter(m)
    }

    // p∈[0,1]: reveal progress. The layer is cut with DST_IN by an alpha derived only from
    // the mask's own alpha: a steep ramp (slope ±1/MASK_SOFTNESS) whose offset sweeps through
    // the mask's levels as p grows; `reverse` flips the ramp's direction.
    private fun maskAlphaMatrix(p: Float, reverse: Boolean): ColorMatrix {
        // ±4 is 1/MASK_SOFTNESS; both must change together or the ramp no longer spans exactly p ∈
        // [0,1].
        val sign = if (reverse) 4f else -4f
        // Worked values with MASK_SOFTNESS 0.25: forward gives alpha = -4·A + 1275·p, so at p = 0
        // every mask level is hidden, at p = 0.8 a pixel with A = 0 is fully shown while A = 255
        // is still 0, and at p = 1 even A = 255 reaches 255. The extra 1.25 covers the ramp's
        // 64-level width. Reverse gives 4·A + 1275·p − 1020, which reveals high mask levels first.
        val offset = (if (reverse) 255f * (p * 1.25f - 1f) else p * 255f * 1.25f) / MASK_SOFTNESS
        maskMatrix.set(floatArrayOf(
            0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, sign, offset,
        ))
        return maskMatrix
    }

    /** Screen coords → 1280×720 stage coords (null if outside the drawn stage). */
    fun screenToStage(x: Float, y: Float): android.graphics.PointF? {
        if (stageRect.isEmpty || !stageRect.contains(x, y)) return null
        // Example: with stageRect 240..2160 wide, screen x = 1200 maps to (1200 − 240) · 1280/1920
        // = 640.
        val sc = 1280 / stageRect.width()
        return android.graphics.PointF((x - stageRect.left) * sc, (y - stageRect.top) * sc)
    }

    /** Stage coords → screen coords (for a cursor/preview overlay). */
    fun stageToScreen(x: Float, y: Float): android.graphics.PointF {
        val sc = stageRect.width() / 1280
        return android.graphics.PointF(stageRect.left + x * sc, stageRect.top + y * sc)
    }

    /** Render the tinted current stage at a small fixed size for gallery thumbnails.
     *  Defaults to `THUMB_WIDTH x THUMB_HEIGHT`. The live `previous`/`mask` aren't
     *  consulted and no view state is mutated. */
    fun captureThumbnail(width: Int = THUMB_WIDTH, height: Int = THUMB_HEIGHT): Bitmap {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.BLACK)
        val cur = current ?: return out
        c.save()
        // The scale is non-uniform unless width:height is 16:9. The final tint is used, never a
        // mid-fade value or a flash.
        c.scale(width / 1280f, height / 720f)
        val tf = tintFilter(tintTo)
        val paint = android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG)
        paint.colorFilter = tf
        c.drawBitmap(cur, null, stageBounds, paint)
        c.restore()
        return out
    }

    fun release() {
        scope.cancel()
        // The scope cannot be restarted, so any compose launched after this is cancelled at once.
        composeJob = null; pending = null; current = null; previous = null; mask = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lastFrameMs = 0L
    }

    private fun abs(v: Int): Int = if (v < 0) -v else v

    // ── snow ────────────────────────────────────────────────────────────────────────────
    //
    // Falling flakes from a fixed-seed random field, with a gentle sideways sway.
    // Falls *with* gravity (+y); flakes that leave the bottom respawn above the top.

    private class SnowField(n: Int) {
        private val x = FloatArray(n); private val y = FloatArray(n)
        private val r = FloatArray(n); private val vy = FloatArray(n); private val phase = FloatArray(n)
        /**
         * The fixed seed makes the snow pattern identical on every run.
         */
        private val rnd = Random(2012); private var time = 0f
        init {
            for (i in 0 until n) spawn(i, rnd.nextFloat() * 720)
        }
        private fun spawn(i: Int, startY: Float) {
            x[i] = rnd.nextFloat() * 1280; y[i] = startY
            r[i] = 1.5f + rnd.nextFloat() * 3.5f
            // Bigger flakes fall faster: r = 1.5 gives 57–77 px/s and r = 5 gives 120–140 px/s.
            vy[i] = 30f + r[i] * 18f + rnd.nextFloat() * 20f
            phase[i] = rnd.nextFloat() * 6.28f
        }
        fun step(dtMs: Long) {
            val dt = dtMs / 1000f; time += dt
            for (i in x.indices) {
                y[i] += vy[i] * dt
                x[i] += sin((time * 0.9f + phase[i]).toDouble()).toFloat() * 12f * dt   // gentle sway
                // 728 and −8 sit just past the edges, so flakes (radius at most 5) respawn and
                // leave out of sight.
                if (y[i] > 728f) spawn(i, -8f)
            }
        }
        fun draw(c: Canvas, p: Paint) {
            for (i in x.indices) {
                // Example: r = 1.5 gives alpha 147 and r = 5 gives 235, which is the cap.
                p.alpha = (110 + r[i] * 25).toInt().coerceAtMost(235)
                c.drawCircle(x[i], y[i], r[i], p)
            }
        }
    }

    companion object {
        private const val TAG = "StageView"
        private const val SNOW_FLAKES = 160
        /** Cap on the applied shake offset, in stage pixels. */
        private const val MAX_SHAKE_PX = 24
        private const val MASK_SOFTNESS = 0.25f
        const val THUMB_WIDTH = 320
        const val THUMB_HEIGHT = 180
    }
}
