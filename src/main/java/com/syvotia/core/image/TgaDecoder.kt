/*
 * Turns Targa file bytes into either a packed-ARGB Wa2Image or an IndexedImage that keeps the
 * palette indices. Both decode paths parse the header and skip the ID field. They then read an
 * optional colour map and get the raw pixel bytes, either by RLE expansion or by copying with
 * zero-padding. Last, they reorder rows and columns into top-to-bottom, left-to-right order.
 * decode converts each pixel to ARGB before orienting and can premultiply alpha afterwards, while
 * decodeIndexed orients the index bytes directly.
 */
package com.syvotia.core.image

/**
 * Minimal Targa decoder.
 *
 * Handles both **uncompressed** (image types 1/2/3) and **RLE** (9/10/11) data, 8/15/16/24/32 bpp,
 * orientation (bit 4 = right-to-left, bit 5 = top-down), and an optional palette. Footer kept unsupported.
 */
object TgaDecoder {

    /** Parsed 18-byte TGA header. */
    data class Header(
        val idLength: Int,
        val colorMapType: Int,
        val imageType: Int,
        val cmFirst: Int,
        val cmLength: Int,
        val cmBpp: Int,
        val width: Int,
        val height: Int,
        val bpp: Int,
        val descriptor: Int,
    ) {
        /**
         * Descriptor bit 5 set means the first stored row is the top row; clear means rows are
         * stored bottom-up.
         */
        val topDown get() = (descriptor and 0x20) != 0
        val rightToLeft get() = (descriptor and 0x10) != 0
        /**
         * Types 9..11 are the RLE forms of 1..3, so baseType strips the offset of 8, e.g. 10
         * becomes 2.
         */
        val isRle get() = imageType >= 9
        val baseType get() = if (imageType >= 9) imageType - 8 else imageType
    }

    /**
     * Fields are little-endian: u16 over bytes 0x20, 0x01 gives 0x0120 = 288. The origin fields in
     * bytes 8..11 are not read.
     */
    fun header(data: ByteArray): Header {
        require(data.size >= 18) { "TGA too short (${data.size} B)" }
        fun u8(i: Int) = data[i].toInt() and 0xFF
        fun u16(i: Int) = u8(i) or (u8(i + 1) shl 8)
        return Header(
            idLength = u8(0), colorMapType = u8(1), imageType = u8(2),
            cmFirst = u16(3), cmLength = u16(5), cmBpp = u8(7),
            width = u16(12), height = u16(14), bpp = u8(16), descriptor = u8(17),
        )
    }

    /**
     * Decode to a [Wa2Image]; images with alpha are converted to **premultiplied** ARGB
     * (TGA convention is straight alpha). Pass [premultiply] = false to keep the straight-alpha buffer.
     */
    fun decode(data: ByteArray, premultiply: Boolean = true): Wa2Image {
        val h = header(data)
        val w = h.width; val ht = h.height
        require(w > 0 && ht > 0) { "TGA bad size ${w}x$ht" }

        // The colour map, then the pixel data, follow the fixed 18-byte header and the ID field.
        var p = 18 + h.idLength
        // optional palette (always stored entry-by-entry, possibly multi-byte)
        val palette: IntArray? = if (h.colorMapType == 1) {
            val bpe = (h.cmBpp + 7) / 8
            // The array is sized cmFirst + cmLength so entries sit at their absolute slot; slots
            // below cmFirst stay 0, transparent black.
            IntArray(h.cmFirst + h.cmLength).also { pal ->
                for (i in 0 until h.cmLength) {
                    // readColor returns 0 for an entry past the end of data, so a truncated colour
                    // map gives zero entries instead of throwing.
                    pal[h.cmFirst + i] = readColor(data, p + i * bpe, h.cmBpp)
                }
                p += h.cmLength * bpe
            }
        } else null

        // Undeclared bpp: guess it from the bytes available per pixel.
        require(w.toLong() * ht <= Int.MAX_VALUE) { "TGA too large ${w}x$ht" }
        val n = w * ht
        var bpp = h.bpp
        if (bpp == 0) {
            // The bits available per pixel pick the depth, e.g. 4000 bytes left for 1000 pixels
            // gives 32 bits, so bpp becomes 32; n is at least 1 here after the size check.
            val bitsByPc = (((data.size - p).toLong() * 8) / n).toInt()
            bpp = when { bitsByPc >= 32 -> 32; bitsByPc >= 24 -> 24; bitsByPc >= 16 -> 16; else -> 8 }
        }
        // Bytes per pixel, rounded up so that 15 bpp takes 2 bytes.
        val sz = (bpp + 7) / 8
        require(n.toLong() * sz <= Int.MAX_VALUE) { "TGA too large ${w}x$ht at $bpp bpp" }
        // Both branches yield n*sz bytes; unRle leaves any bytes it cannot fill as 0.
        val compact = if (h.isRle) unRle(data, p, n, sz) else {
            val len = n * sz
            // truncated data is zero-padded to the full pixel count
            if (p + len <= data.size) data.copyOfRange(p, p + len)
            else ByteArray(len).also { System.arraycopy(data, p, it, 0, (data.size - p).coerceAtLeast(0)) }
        }
        val px = IntArray(n)
        val base = h.baseType
        // Only 32-bit pixels or 32-bit palette entries carry alpha; every other pixel is produced
        // opaque.
        val has32 = bpp == 32 || (base == 1 && h.cmBpp == 32)
        for (i in 0 until n) {
            var c = 0xFF000000.toInt()
            when (base) {
                3 -> { val g = compact[i].toInt() and 0xFF; c = 0xFF000000.toInt() or (g shl 16) or (g shl 8) or g }
                // With no palette, or an index beyond it, the pixel stays opaque black.
                1 -> c = palette?.getOrNull(compact[i].toInt() and 0xFF) ?: c
                else -> c = readColor(compact, i * sz, bpp)
            }
            px[i] = c
        }
        val oriented = orient(px, w, ht, h.topDown, h.rightToLeft)
        if (has32 && premultiply) {
            for (i in oriented.indices) oriented[i] = Wa2Image.premultiply(oriented[i])
        }
        // After premultiplying, pixels are premultiplied; otherwise the buffer is straight.
        val resultPremultiplied = has32 && premultiply
        // Images without alpha are flagged premultiplied, since at alpha 255 the straight and
        // premultiplied forms are identical.
        return Wa2Image(w, ht, oriented, hasAlpha = has32, premultiplied = resultPremultiplied || !has32)
    }

    /** Decode an indexed (8-bpp, colour-mapped) TGA, keeping the palette indices + base palette. */
    fun decodeIndexed(data: ByteArray): IndexedImage {
        val h = header(data)
        require(h.baseType == 1 || h.baseType == 3) { "not an 8-bpp indexed TGA (type ${h.imageType})" }
        var p = 18 + h.idLength
        // Default identity palette (also covers type-3 grayscale and unspecified slots).
        val pal = IntArray(256) { g -> (0xFF shl 24) or (g shl 16) or (g shl 8) or g }
        if (h.colorMapType == 1) {
            val bpe = (h.cmBpp + 7) / 8
            for (i in 0 until h.cmLength) {
                val slot = h.cmFirst + i
                // Slots at 256 or above are dropped, yet p still advances over the whole map.
                if (slot < 256) pal[slot] = readColor(data, p + i * bpe, h.cmBpp)
            }
            p += h.cmLength * bpe
        }
        require(h.width.toLong() * h.height <= Int.MAX_VALUE) { "TGA too large ${h.width}x${h.height}" }
        val n = h.width * h.height
        // Short uncompressed data is zero-padded to n index bytes.
        val raw = if (h.isRle) unRle(data, p, n, 1) else data.copyOfRange(p, (p + n).coerceAtMost(data.size)).let { if (it.size < n) it.copyOf(n) else it }
        val idx = ByteArray(n)
        for (y in 0 until h.height) {
            // Same row and column reordering as orient, applied to index bytes.
            val src = if (h.topDown) y else h.height - 1 - y
            if (!h.rightToLeft) System.arraycopy(raw, src * h.width, idx, y * h.width, h.width)
            else for (x in 0 until h.width) idx[y * h.width + x] = raw[src * h.width + (h.width - 1 - x)]
        }
        return IndexedImage(h.width, h.height, idx, pal)
    }

    // ---- pixel helpers ----

    /** One pixel at byte offset [i] → packed ARGB (TGA alpha = straight, used directly). */
    private fun readColor(b: ByteArray, i: Int, bpp: Int): Int {
        // Reads that would run past the buffer yield 0, transparent black.
        if (i < 0 || i + (bpp + 7) / 8 > b.size) return 0
        fun u8(o: Int) = b[i + o].toInt() and 0xFF
        return when (bpp) {
            // Bytes are stored in BGRA order.
            32 -> (u8(3) shl 24) or (u8(2) shl 16) or (u8(1) shl 8) or u8(0)
            24 -> 0xFF000000.toInt() or (u8(2) shl 16) or (u8(1) shl 8) or u8(0)   // BGR
            16, 15 -> {
                val v = u8(0) or (u8(1) shl 8)
                // 5-bit channels are scaled to 8 bits: 31 gives 255, 16 gives 16*255/31 = 131. Bit
                // 15 is ignored, so the pixel is opaque.
                val r = (v shr 10) and 0x1F; val g = (v shr 5) and 0x1F; val bl = v and 0x1F
                0xFF000000.toInt() or (r * 255 / 31 shl 16) or (g * 255 / 31 shl 8) or (bl * 255 / 31)
            }
            8 -> { val g = u8(0); 0xFF000000.toInt() or (g shl 16) or (g shl 8) or g }
            else -> 0
        }
    }

    /** Expand RLE → uncompressed `pixels * bpp` bytes. */
    private fun unRle(data: ByteArray, start: Int, pixels: Int, bpp: Int): ByteArray {
        val out = ByteArray(pixels * bpp)
        var dst = 0; var p = start
        while (dst < out.size && p < data.size) {
            // The high bit picks a repeat packet, and the low 7 bits plus 1 give a count of
            // 1..128; e.g. 0x83 repeats the next pixel 4 times.
            val h = data[p++].toInt() and 0xFF
            val count = (h and 0x7F) + 1
            if (h and 0x80 == 0) {                      // literal run of `count` pixels
                val span = count * bpp
                // The copy is clamped to both buffers, but dst and p advance by the full span, so
                // a short literal run ends the loop.
                System.arraycopy(data, p, out, dst, minOf(span, minOf(out.size - dst, data.size - p)))
                dst += span; p += span
            } else {                                    // one pixel repeated `count` times
                // A repeat packet whose pixel bytes are missing ends decoding.
                if (p + bpp > data.size) break
                repeat(count) {
                    // Repeats beyond the output size are skipped without error.
                    if (dst + bpp <= out.size) System.arraycopy(data, p, out, dst, bpp)
                    dst += bpp
                }
                p += bpp
            }
        }
        return out
    }

    private fun orient(src: IntArray, w: Int, h: Int, topDown: Boolean, rtl: Boolean): IntArray {
        // Data already top-down and left-to-right is returned as the same array, uncopied.
        if (topDown && !rtl) return src
        val dst = IntArray(src.size)
        for (y in 0 until h) {
            val sy = if (topDown) y else (h - 1 - y)
            if (!rtl) {
                System.arraycopy(src, sy * w, dst, y * w, w)
            } else {
                for (x in 0 until w) dst[y * w + x] = src[sy * w + (w - 1 - x)]
            }
        }
        return dst
    }
}
