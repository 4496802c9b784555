// Stands in for Android Compose's Bitmap.asImageBitmap(): an android.graphics.Bitmap as a Compose
// ImageBitmap. Compose desktop draws Skia images, so the pixels are copied into one (a snapshot:
// later writes to the Android bitmap do not show).
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap = toSkiaImage().toComposeImageBitmap()

/** The bitmap's pixels as a Skia raster image (Android ARGB ints → BGRA bytes, unpremultiplied). */
internal fun Bitmap.toSkiaImage(): Image {
    val w = width
    val h = height
    val argb = IntArray(w * h)
    getPixels(argb, 0, w, 0, 0, w, h)
    val bytes = ByteArray(w * h * 4)
    for (i in argb.indices) {
        val p = argb[i]
        bytes[i * 4] = (p and 0xFF).toByte()
        bytes[i * 4 + 1] = ((p shr 8) and 0xFF).toByte()
        bytes[i * 4 + 2] = ((p shr 16) and 0xFF).toByte()
        bytes[i * 4 + 3] = ((p ushr 24) and 0xFF).toByte()
    }
    return Image.makeRaster(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL), bytes, w * 4)
}
