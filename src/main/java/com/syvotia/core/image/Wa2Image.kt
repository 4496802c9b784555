package com.syvotia.core.image

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * A decoded image as packed ARGB ints, row-major top-to-bottom; [premultiplied] tells whether
 * the colour channels are premultiplied by alpha.
 */
class Wa2Image(
    val width: Int,
    val height: Int,
    /** size = width*height, packed ARGB. */
    val pixels: IntArray,
    val hasAlpha: Boolean,
    val premultiplied: Boolean,
) {
    init {
        require(pixels.size == width * height) { "pixel buffer ${pixels.size} != ${width}x$height" }
    }

    fun get(x: Int, y: Int): Int = pixels[y * width + x]
    fun alphaAt(x: Int, y: Int): Int = (pixels[y * width + x] ushr 24)

    /** RGBA byte array in the same row order and alpha form as [pixels]. */
    fun toRgbaBytes(): ByteArray {
        val out = ByteArray(pixels.size * 4)
        var i = 0
        for (px in pixels) {
            out[i++] = (px ushr 16).toByte()   // R
            out[i++] = (px ushr 8).toByte()    // G
            out[i++] = px.toByte()             // B
            out[i++] = (px ushr 24).toByte()   // A
        }
        return out
    }

    /** Same as [toRgbaBytes] in a native-order direct ByteBuffer, flipped for reading. */
    fun toRgbaBuffer(): ByteBuffer {
        val buf = ByteBuffer.allocateDirect(pixels.size * 4).order(ByteOrder.nativeOrder())
        buf.put(toRgbaBytes())
        (buf as Buffer).flip()
        return buf
    }

    /** Straight-alpha ARGB (un-premultiplied) copy; returns this image if it is already straight. */
    fun unpremultiplied(): Wa2Image {
        if (!premultiplied) return this
        val out = IntArray(pixels.size)
        for (i in pixels.indices) {
            out[i] = unpremultiply(pixels[i])
        }
        return Wa2Image(width, height, out, hasAlpha, premultiplied = false)
    }

    /** Returns the `w`×`h` region at (x, y); pixels outside the image stay 0. */
    fun crop(x: Int, y: Int, w: Int, h: Int): Wa2Image {
        val out = IntArray(w * h)
        for (row in 0 until h) {
            val sy = y + row
            if (sy !in 0 until height) continue
            for (col in 0 until w) {
                val sx = x + col
                if (sx !in 0 until width) continue
                out[row * w + col] = pixels[sy * width + sx]
            }
        }
        return Wa2Image(w, h, out, hasAlpha, premultiplied)
    }

    companion object {
        /** pm = round(p * a / 255). */
        fun premultiply(argb: Int): Int {
            val a = argb ushr 24
            if (a == 255) return argb
            if (a == 0) return 0
            val r = (((argb ushr 16) and 0xFF) * a + 127) / 255
            val g = (((argb ushr 8) and 0xFF) * a + 127) / 255
            val b = ((argb and 0xFF) * a + 127) / 255
            return (a shl 24) or (r shl 16) or (g shl 8) or b
        }

        fun unpremultiply(argb: Int): Int {
            val a = argb ushr 24
            if (a == 0 || a == 255) return argb
            val r = min(255, (((argb ushr 16) and 0xFF) * 255 + a / 2) / a)
            val g = min(255, (((argb ushr 8) and 0xFF) * 255 + a / 2) / a)
            val b = min(255, ((argb and 0xFF) * 255 + a / 2) / a)
            return (a shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
}
