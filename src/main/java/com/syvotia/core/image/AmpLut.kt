package com.syvotia.core.image

/**
 * AMP colour look-up tables.
 *
 * Format: `n * 256` bytes = n contiguous 256-entry channel tables, each a
 * 0..255 -> 0..255 straight lookup. The tables are applied per channel to the
 * R/G/B components of a colour; alpha is kept.
 */
class AmpLut(
    val name: String,
    /** Channel tables in file order. */
    val tables: List<IntArray>,
) {
    /** Channel 0 -- R when n == 3, also the single table for all channels when n is 1 or 2. */
    val red: IntArray
    val green: IntArray
    val blue: IntArray

    init {
        val identity = IntArray(256) { it }
        when {
            // Four or more tables: table0 looked up through tables 1..3 gives R/G/B.
            tables.size >= 4 -> {
                val t0 = tables[0]
                // When built by parse, every entry is 0..255, so each composed index stays in
                // range. If tables[1][10] = 20 and t0[20] = 30, then red[10] = 30.
                red = IntArray(256) { t0[tables[1][it]] }
                green = IntArray(256) { t0[tables[2][it]] }
                blue = IntArray(256) { t0[tables[3][it]] }
            }
            // These are the same array objects as in tables, not copies.
            tables.size == 3 -> { red = tables[0]; green = tables[1]; blue = tables[2] }
            // With one or two tables, table 0 grades every channel and a second table is ignored.
            tables.isNotEmpty() -> { red = tables[0]; green = tables[0]; blue = tables[0] }
            else -> { red = identity; green = identity; blue = identity }
        }
    }

    companion object {

        /** Parse [data] (`n * 256` bytes) as n channel tables. */
        fun parse(name: String, data: ByteArray): AmpLut {
            // Size must be a nonzero multiple of 256. 768 bytes gives 3 tables, 700 is rejected,
            // and empty data is rejected, so an empty table list only comes through the
            // constructor.
            require(data.size >= 256 && data.size % 256 == 0) {
                "$name: bad AMP size ${data.size}"
            }
            val tables = List(data.size / 256) { ch ->
                IntArray(256) { data[ch * 256 + it].toInt() and 0xFF }
            }
            return AmpLut(name, tables)
        }

        /**
         * Default AMP file name for a `timeMode`: 1 = evening, 2 = night,
         * 3 = indoor; any other value returns null.
         */
        fun timeModeDefault(timeMode: Int): String? = when (timeMode) {
            1 -> "evening.AMP"
            2 -> "night.AMP"
            3 -> "indoor.AMP"
            else -> null
        }
    }

    /** Apply the LUT to one colour's R/G/B; alpha untouched (straight). */
    fun apply(argb: Int): Int {
        val a = (argb ushr 24) and 0xFF
        if (a == 0) return argb // fully transparent: no visible colour to grade.
        val r = (argb ushr 16) and 0xFF
        val g = (argb ushr 8) and 0xFF
        val b = argb and 0xFF
        if (a == 255) {
            return (argb and 0xFF00_0000.toInt()) or
                (red[r] shl 16) or (green[g] shl 8) or blue[b]
        }
        // Semi-transparent pixels: look up each channel directly,
        // keeping the pixel's opacity.
        val ro = red[r]
        val go = green[g]
        val bo = blue[b]
        return (a shl 24) or (ro shl 16) or (go shl 8) or bo
    }

    /** This LUT as a 1024-byte RGBA strip (R=red[i], G=green[i], B=blue[i], A=255). */
    fun toRgbaStrip(): ByteArray {
        val s = ByteArray(1024)
        for (i in 0 until 256) {
            // toByte keeps only the low 8 bits of each entry.
            s[i * 4] = red[i].toByte()
            s[i * 4 + 1] = green[i].toByte()
            s[i * 4 + 2] = blue[i].toByte()
            s[i * 4 + 3] = 0xFF.toByte()
        }
        return s
    }

    /**
     * Re-colour every pixel of [img], applying the three tables to the R/G/B
     * channels and keeping the alpha. Straight pixels and fully-opaque
     * premultiplied pixels are graded directly; semi-transparent premultiplied
     * pixels are un-multiplied, graded and re-multiplied.
     */
    fun applyTo(img: Wa2Image): Wa2Image {
        val out = IntArray(img.pixels.size) { i ->
            val px = img.pixels[i]
            if (!img.premultiplied) {
                apply(px)
            } else {
                // Opaque premultiplied pixels equal their straight form, so they skip the
                // un-multiply round trip. Zero-alpha pixels pass through unchanged.
                when (val a = (px ushr 24) and 0xFF) {
                    255 -> {
                        val r = (px ushr 16) and 0xFF
                        val g = (px ushr 8) and 0xFF
                        val b = px and 0xFF
                        (0xFF shl 24) or (red[r] shl 16) or (green[g] shl 8) or blue[b]
                    }
                    0 -> px
                    // Premultiplied colours: un-multiply, grade, re-multiply.
                    else -> Wa2Image.premultiply(apply(Wa2Image.unpremultiply(px)))
                }
            }
        }
        // Alpha flags are carried over, so the output keeps the input's pixel form.
        return Wa2Image(img.width, img.height, out, img.hasAlpha, img.premultiplied)
    }

}
