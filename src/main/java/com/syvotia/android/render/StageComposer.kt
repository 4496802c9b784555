/*
 * Turns one StageState into an opaque 1280×720 frame. First it chooses what to draw, then starts a
 * cache fetch for each chosen image in parallel and waits for every result. Only after that does
 * it paint onto a fresh bitmap, so later images cover earlier ones. applyLut is a separate
 * in-place pixel pass that the composing path does not call.
 */
package com.syvotia.android.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.syvotia.core.engine.StageState
import com.syvotia.core.image.AmpLut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Flattens a [StageState] into a single composed 1280×720 frame.
 *
 * Draw order: bg → sprites → BMP layers → CG. All decoded images come from
 * [AssetImageCache]; the drawing pass runs on [Dispatchers.Default].
 */
object StageComposer {

    /** At most this many sprites (the highest by order) are drawn. */
    const val MAX_SPRITES = 8

    suspend fun compose(stage: StageState, cache: AssetImageCache): Bitmap = coroutineScope {
        // Ascending sort plus takeLast keeps the highest orders. For example, orders 1 to 10 keep
        // 3 to 10. They are drawn in ascending order, so the highest order ends up on top.
        val sprites = stage.sprites.sortedBy { it.order }.takeLast(MAX_SPRITES)
        val layers = stage.layers
            .filter { it.visible && it.alpha > 0 }
            .sortedWith(compareBy({ it.layer }, { it.slot }))
        val lut = stage.lut

        // These asyncs run inside coroutineScope, so a failure in one fetch cancels the others and
        // fails compose.
        val bgJob = async {
            val bg = stage.bg ?: return@async null
            cache.getGraded(stage.bgDir, bg, lut)
        }
        val spriteJobs = sprites.map { sp ->
            async { cache.getGraded("char", sp.image, stage.spriteLut, stage.spriteEffectLut) }
        }
        val layerJobs = layers.map { bl ->
            async { cache.getGraded(bl.dir, bl.image, lut) }
        }
        val cgJob = async {
            val cg = stage.cg ?: return@async null
            cache.getGraded("grp", cg, lut)
        }

        val bg = bgJob.await()
        // map and awaitAll keep list order, so spriteBmps[i] belongs to sprites[i]. The same holds
        // for layerBmps.
        val spriteBmps = spriteJobs.awaitAll()
        val layerBmps = layerJobs.awaitAll()
        val cg = cgJob.await()

        withContext(Dispatchers.Default) {
            val paint = newPaint()
            val out = Bitmap.createBitmap(
                1280,
                720,
                Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(out)
            canvas.drawColor(Color.BLACK)

            bg?.let { drawFull(canvas, it, paint) }

            // --- slot sprites ---
            for (i in sprites.indices) {
                val sp = sprites[i]
                // A missing image skips only this sprite. Indices stay aligned.
                val bmp = spriteBmps[i] ?: continue
                // 256 means 1×. For example, scale 128 with a 640-wide bitmap gives w 320, and
                // centerX 640 gives dx 480. coerceAtLeast keeps the size above zero.
                val scale = sp.scale.coerceAtLeast(1) / 256f
                val w = bmp.width * scale
                val h = bmp.height * scale
                val dx = sp.centerX - w / 2f
                // Bottom-anchored on the frame's lower edge.
                val dy = 720 - h
                // bright 0..255, 128 is identity → skip the copy entirely.
                val spritePaint = if (sp.bright != 128) {
                    // The copy keeps the shared paint's flags without changing it for later draws.
                    Paint(paint).apply {
                        // Bright 255 gives about 1.99×, and 0 gives black. Alpha is left
                        // unchanged.
                        val s = sp.bright.coerceIn(0, 255) / 128f
                        colorFilter = ColorMatrixColorFilter(ColorMatrix().apply {
                            setScale(s, s, s, 1f)
                        })
                    }
                } else {
                    paint
                }
                canvas.drawBitmap(bmp, null, RectF(dx, dy, dx + w, dy + h), spritePaint)
            }

            // --- BMP layers ---
            for (i in layers.indices) {
                val bl = layers[i]
                val bmp = layerBmps[i] ?: continue
                val p = Paint(paint).apply {
                    alpha = bl.alpha.coerceIn(0, 255)
                }
                // At exactly 1f a plain offset draw is used. Otherwise the image is scaled about
                // its origin, then moved so (x, y) stays the top-left corner.
                if (bl.zoom == 1f) {
                    canvas.drawBitmap(bmp, bl.x.toFloat(), bl.y.toFloat(), p)
                } else {
                    canvas.drawBitmap(bmp, Matrix().apply {
                        setScale(bl.zoom, bl.zoom)
                        postTranslate(bl.x.toFloat(), bl.y.toFloat())
                    }, p)
                }
            }

            cg?.let { drawFull(canvas, it, paint) }

            // The composed frame is fully opaque.
            out.setHasAlpha(false)
            out
        }
    }

    private fun newPaint(): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /** Full-size draw, centred in the 1280×720 frame when smaller, at the origin otherwise; no scaling. */
    private fun drawFull(canvas: Canvas, bmp: Bitmap, paint: Paint) {
        // For example, a bitmap 1000 wide gets x 140. A bitmap wider than the frame is clipped at
        // the right rather than scaled.
        val x = if (bmp.width < 1280) {
            (1280 - bmp.width) / 2f
        } else {
            0f
        }
        val y = if (bmp.height < 720) {
            (720 - bmp.height) / 2f
        } else {
            0f
        }
        canvas.drawBitmap(bmp, x, y, paint)
    }

    /** Apply a per-channel amplitude LUT in place. */
    fun applyLut(bmp: Bitmap, lut: AmpLut) {
        val w = bmp.width
        val h = bmp.height
        val n = w * h
        val pixels = IntArray(n)
        // This reads every pixel as an ARGB int, using the row stride w. setPixels below needs a
        // mutable bitmap.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        for (i in 0 until n) {
            pixels[i] = lut.apply(pixels[i])
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
    }
}
