/*
 * Turns BMP file bytes into pixels. The public entry points both call parse and then copy its
 * top-first ARGB array, either as colours or as red-channel indices. parse reads the header and
 * loads the palette, then fills the output through the local put helper, which flips bottom-up
 * rows. Two paths can fill the output: an RLE8 stream walker or a padded-row reader. Pixels that
 * are never written, or whose source bytes lie past the end of the data, stay 0.
 */
package com.syvotia.core.image

import kotlin.math.abs

/**
 * Uncompressed (8/24/32-bit) and RLE8 BMP decoder.
 *
 * Every decoded pixel is opaque ARGB; palette and 32-bit reserved bytes are
 * ignored. Both bottom-up and top-down files are decoded into top-first row
 * order. [maskLevels] exposes each pixel's red channel as an 8-bit index.
 */
object BmpDecoder {

    /** Decode to opaque ARGB, rows top-first. */
    fun decode(data: ByteArray): Wa2Image {
        val b = parse(data)
        val n = b.width * b.height
        val pixels = IntArray(n) { b.pixel(it) }
        // Flagging the result as premultiplied changes nothing for written pixels, because alpha
        // 255 makes straight and premultiplied values equal.
        return Wa2Image(b.width, b.height, pixels, hasAlpha = false, premultiplied = true)
    }

    /** Each pixel's red channel as an index, with a 256-entry grey-ramp palette. */
    fun maskLevels(data: ByteArray): IndexedImage {
        val b = parse(data)
        val n = b.width * b.height
        // Takes the red byte, for example 0xFF336699 gives index 0x33, which is 51.
        val indices = ByteArray(n) { (b.pixel(it) ushr 16 and 0xFF).toByte() }
        // Entry i is opaque grey 0xFFiiiiii, so the indices display as brightness.
        val greyPalette = IntArray(256) { i -> (0xFF shl 24) or (i shl 16) or (i shl 8) or i }
        return IndexedImage(b.width, b.height, indices, greyPalette)
    }

    private class Decoded(
        val width: Int,
        val height: Int,
        val argb: IntArray,
    ) {
        fun pixel(i: Int): Int = argb[i]
    }

    private fun u8(data: ByteArray, i: Int): Int = data[i].toInt() and 0xFF
    private fun u16(data: ByteArray, i: Int): Int = u8(data, i) or (u8(data, i + 1) shl 8)
    /**
     * Little-endian. Bit 31 lands in the Int sign bit, so a negative stored height comes through
     * as negative.
     */
    private fun s32(data: ByteArray, i: Int): Int =
        u8(data, i) or (u8(data, i + 1) shl 8) or (u8(data, i + 2) shl 16) or (u8(data, i + 3) shl 24)

    @Suppress("CyclomaticComplexMethod", "ReturnCount")
    private fun parse(data: ByteArray): Decoded {
        require(data.size >= 54 && data[0] == 'B'.code.toByte() && data[1] == 'M'.code.toByte()) {
            "not a BMP"
        }
        val imageOffset = s32(data, 10)
        val headerSize = s32(data, 14)
        val width = s32(data, 18)
        val rawHeight = s32(data, 22)
        val bitsPerPixel = u16(data, 28)
        val compression = s32(data, 30)
        val colorsUsed = s32(data, 46) // biClrUsed; 0 -> full (1 << bpp) for <=8-bit
        val topDown = rawHeight < 0
        val height = abs(rawHeight)
        // The product is taken in Long so that oversized dimensions fail here instead of wrapping
        // in the IntArray size.
        require(width > 0 && height > 0 && width.toLong() * height <= Int.MAX_VALUE) { "BMP bad size" }
        require(imageOffset >= 0) { "BMP bad offset" }

        val paletteOffset = 14L + headerSize
        // An 8-bit file with colorsUsed 0 loads 256 entries. A 24-bit file with colorsUsed 0 loads
        // none.
        val paletteCount = if (bitsPerPixel <= 8 && colorsUsed == 0) 1 shl bitsPerPixel else colorsUsed
        val palette = IntArray(256)
        for (i in 0 until minOf(paletteCount, 256)) {
            val pl = paletteOffset + i * 4L // B, G, R, reserved
            // Entries that run past the end of the data keep the value 0.
            if (pl >= 0 && pl + 3 < data.size) {
                val p = pl.toInt()
                val bl = u8(data, p)
                val g = u8(data, p + 1)
                val r = u8(data, p + 2)
                palette[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
            }
        }

        val out = IntArray(width * height)
        // Writes sample (x, y) -- x column 0..width-1, y scan line as stored
        // -- into top-first order: bottom-up files map y'=height-1-y.
        fun put(x: Int, y: Int, value: Int) {
            val yy = if (topDown) y else height - 1 - y
            // Writes outside the image are dropped, so RLE runs and deltas cannot index past the
            // array.
            if (x in 0 until width && yy in 0 until height) out[yy * width + x] = value
        }

        // Any other compression value is read as plain rows.
        if (compression == 1 && bitsPerPixel == 8) {
            // BI_RLE8.
            var x = 0
            var y = 0
            var p = imageOffset
            // Each step needs a count byte and a value byte.
            while (p + 1 < data.size) {
                val count = u8(data, p++)
                val value = u8(data, p++)
                when {
                    // An encoded run writes count copies of one palette colour, advancing x.
                    count > 0 -> repeat(count) { put(x++, y, palette[value]) }
                    value == 0 -> {
                        x = 0
                        y++
                    } // end of line
                    // Stops early; pixels not yet written stay 0.
                    value == 1 -> return Decoded(width, height, out) // end of bitmap
                    value == 2 -> {
                        // A delta needs two more offset bytes.
                        if (p + 1 >= data.size) return Decoded(width, height, out)
                        x += u8(data, p++)
                        y += u8(data, p++)
                    } // delta
                    else -> {
                        // An absolute run copies value literal indices, capped at the bytes
                        // remaining.
                        repeat(minOf(value, data.size - p)) { put(x++, y, palette[u8(data, p++)]) } // absolute
                        // Odd-length runs carry one pad byte to stay 16-bit aligned.
                        if (value and 1 == 1) p++ // word-align
                    }
                }
            }
            return Decoded(width, height, out)
        }

        // Uncompressed rows, each padded to a 4-byte boundary.
        val stride = (width.toLong() * bitsPerPixel + 31) / 32 * 4
        for (y in 0 until height) {
            // Row length is stride: width 3 at 24 bpp gives (72+31)/32*4 = 12 bytes.
            val row = imageOffset + y * stride
            for (x in 0 until width) {
                // Bit depths other than 8, 24 and 32 produce 0 for every pixel.
                val color = when (bitsPerPixel) {
                    24 -> {
                        val pl = row + x * 3L
                        if (pl + 2 >= data.size) {
                            0
                        } else {
                            val p = pl.toInt()
                            (0xFF shl 24) or (u8(data, p + 2) shl 16) or (u8(data, p + 1) shl 8) or u8(data, p)
                        }
                    }
                    // The bytes are stored B, G, R, and the fourth byte is skipped.
                    32 -> {
                        val pl = row + x * 4L
                        if (pl + 3 >= data.size) {
                            0
                        } else {
                            val p = pl.toInt()
                            (0xFF shl 24) or (u8(data, p + 2) shl 16) or
                                (u8(data, p + 1) shl 8) or u8(data, p)
                        }
                    }
                    8 -> {
                        val pl = row + x
                        if (pl < data.size) palette[u8(data, pl.toInt())] else 0
                    }
                    else -> 0
                }
                put(x, y, color)
            }
        }
        return Decoded(width, height, out)
    }
}
