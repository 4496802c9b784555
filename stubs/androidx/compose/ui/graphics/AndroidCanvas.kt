// Stands in for Android Compose's Canvas.nativeCanvas, an android.graphics.Canvas there. Compose
// desktop draws on a Skia canvas, so the Android canvas handed out passes its matrix calls
// (save/translate/scale/restore) to that Skia canvas, draws Android bitmaps as Skia images with the
// paint's colour and alpha, and draws text with Android's own Paint into a small bitmap that it then
// puts at the text's place.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.SamplingMode
import java.util.WeakHashMap
import kotlin.math.ceil
import org.jetbrains.skia.Canvas as SkiaCanvas
import org.jetbrains.skia.Paint as SkiaPaint
import org.jetbrains.skia.Rect as SkiaRect

val Canvas.nativeCanvas: android.graphics.Canvas
    get() = AndroidCanvasOnSkia.of(skiaCanvas)

internal class AndroidCanvasOnSkia private constructor(private val skia: SkiaCanvas) : android.graphics.Canvas() {

    override fun save(): Int = skia.save()

    override fun restore() {
        skia.restore()
    }

    override fun translate(dx: Float, dy: Float) {
        skia.translate(dx, dy)
    }

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
        val from = if (src == null) SkiaRect.makeWH(bitmap.width.toFloat(), bitmap.height.toFloat())
        else SkiaRect.makeLTRB(src.left.toFloat(), src.top.toFloat(), src.right.toFloat(), src.bottom.toFloat())
        val sampling = if (paint == null || paint.isFilterBitmap) SamplingMode.LINEAR else SamplingMode.DEFAULT
        skia.drawImageRect(imageOf(bitmap), from, SkiaRect.makeLTRB(dst.left, dst.top, dst.right, dst.bottom), sampling, skiaPaint(paint), true)
    }

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        if (text.isEmpty()) return
        val width = paint.measureText(text)
        val metrics = paint.fontMetrics
        val pad = ceil(paint.strokeWidth) + 2f
        val left = x - pad - when (paint.textAlign) {
            Paint.Align.CENTER -> width / 2f
            Paint.Align.RIGHT -> width
            else -> 0f
        }
        val top = y + metrics.top - pad
        val w = ceil(width + 2 * pad).toInt()
        val h = ceil(metrics.bottom - metrics.top + 2 * pad).toInt()
        if (w <= 0 || h <= 0) return
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.translate(-left, -top)
        canvas.drawText(text, x, y, paint)
        skia.drawImage(bitmap.toSkiaImage(), left, top)
    }

    companion object {
        private var last: AndroidCanvasOnSkia? = null
        /** Skia images of the Android bitmaps drawn, with the generation id they were made from. */
        private val images = WeakHashMap<Bitmap, Pair<Int, Image>>()

        fun of(skia: SkiaCanvas): AndroidCanvasOnSkia =
            last?.takeIf { it.skia === skia } ?: AndroidCanvasOnSkia(skia).also { last = it }

        private fun skiaPaint(paint: Paint?): SkiaPaint = SkiaPaint().apply {
            // An alpha-only bitmap takes the paint's colour, a colour bitmap only its alpha: in
            // Skia as in Android.
            color = paint?.color ?: android.graphics.Color.BLACK
            isAntiAlias = paint?.isAntiAlias ?: false
        }

        private fun imageOf(bitmap: Bitmap): Image {
            images[bitmap]?.let { (generation, image) -> if (generation == bitmap.generationId) return image }
            val image = if (bitmap.config == Bitmap.Config.ALPHA_8) alphaImage(bitmap) else bitmap.toSkiaImage()
            images[bitmap] = bitmap.generationId to image
            return image
        }

        private fun alphaImage(bitmap: Bitmap): Image {
            val w = bitmap.width
            val h = bitmap.height
            val argb = IntArray(w * h)
            bitmap.getPixels(argb, 0, w, 0, 0, w, h)
            val alpha = ByteArray(w * h) { (argb[it] ushr 24).toByte() }
            return Image.makeRaster(ImageInfo(w, h, ColorType.ALPHA_8, ColorAlphaType.PREMUL), alpha, w)
        }
    }
}
