/*
 * Feeds images made by TestGame's encoders, and the folder's glyph sheet, wipe mask and grading
 * table, to the decoders, then compares the decoded pixels with the functions that made them. Each
 * case varies one thing (compression, bit depth, row order, premultiplication or palette), so a
 * mismatch points at that path. Malformed input must raise IllegalArgumentException. The asset
 * folder is built once, lazily, and removed after the class.
 */
package com.syvotia.core.image

import com.syvotia.core.archive.Wa2Assets
import com.syvotia.testing.TestGame
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ImageDecodersTest {

    /** Distinct colour per pixel, so any flip or shift shows. */
    private fun colour(x: Int, y: Int) = 0xFF000000.toInt() or (x * 40 shl 16) or (y * 40 shl 8) or 0x11

    @Test
    fun decodesTgaTypesAndOrientations() {
        val plain = TgaDecoder.decode(TestGame.tga(4, 3, pixel = ::colour))
        // RLE and bottom-up rows must still read back with (0, 0) at the top left.
        val rleBottomUp = TgaDecoder.decode(TestGame.tga(4, 3, bpp = 32, rle = true, topDown = false, pixel = ::colour))
        for (y in 0 until 3) for (x in 0 until 4) {
            assertEquals(colour(x, y), plain.get(x, y))
            assertEquals(colour(x, y), rleBottomUp.get(x, y))
        }
        // Descriptor bit 4: right-to-left rows.
        val mirrored = TestGame.tga(4, 3, pixel = ::colour).also { it[17] = (it[17].toInt() or 0x10).toByte() }
        assertEquals(colour(3, 1), TgaDecoder.decode(mirrored).get(0, 1))
        // 32-bit straight alpha is premultiplied unless asked not to.
        val half = TestGame.tga(1, 1, bpp = 32) { _, _ -> 0x80FF4020.toInt() }
        assertEquals(0x80FF4020.toInt(), TgaDecoder.decode(half, premultiply = false).get(0, 0))
        // Alpha 0x80 is 128/255, so 0xFF becomes 0x80, 0x40 becomes 0x20 and 0x20 becomes 0x10.
        assertEquals(0x80802010.toInt(), TgaDecoder.decode(half).get(0, 0))
        // Colour-mapped RLE glyph sheet: the palette alpha is the index, ink rows are 2..5.
        val sheet = assets.read("fnt", "本体80.tga")!!
        val indexed = TgaDecoder.decodeIndexed(sheet)
        assertEquals(80 * TestGame.ATLAS_CELL, indexed.width)
        // Cells are 8 px, so y = 10 is row 2 of the second cell row, which is inked, and y = 9 is
        // row 1, which is blank.
        assertEquals(255, indexed.index(3, TestGame.ATLAS_CELL + 2))
        assertEquals(0, indexed.index(3, TestGame.ATLAS_CELL + 1))
        val argb = TgaDecoder.decode(sheet)
        // The palette alpha equals the index, so ink rows read alpha 255, while y = 6 lies outside
        // rows 2..5 and reads 0.
        assertEquals(255, argb.alphaAt(3, 2))
        assertEquals(0, argb.alphaAt(3, 6))
        assertThrows(IllegalArgumentException::class.java) { TgaDecoder.decode(ByteArray(10)) }
    }

    @Test
    fun decodesBmp8_24_32AndRle8() {
        val rgb = { x: Int, y: Int -> (x * 60 shl 16) or (y * 60 shl 8) or 0x22 }
        for (bpp in listOf(24, 32)) {
            val img = BmpDecoder.decode(TestGame.bmp(3, 2, bpp, pixel = rgb))
            for (y in 0 until 2) for (x in 0 until 3) assertEquals(0xFF000000.toInt() or rgb(x, y), img.get(x, y))
        }
        val grey = BmpDecoder.decode(TestGame.bmp(3, 2, 8) { x, y -> x * 10 + y })
        // Index 2·10 + 1 = 21 = 0x15 picks palette entry 0x151515 from the grey ramp, and opaque
        // alpha is added.
        assertEquals(0xFF151515.toInt(), grey.get(2, 1))
        // The folder's wipe mask: RLE8, 16 grey steps left to right.
        val mask = BmpDecoder.maskLevels(assets.read("grp", "f0002.bmp")!!)
        assertEquals(64, mask.width)
        assertEquals(36, mask.height)
        // The level is x / 4 · 17: 0 at x = 0, 17 at x = 5 and 255 at x = 63.
        for (x in listOf(0, 5, 63)) assertEquals(x / 4 * 17, mask.level(x, 20))
        assertThrows(IllegalArgumentException::class.java) { BmpDecoder.decode(ByteArray(60)) }
    }

    @Test
    fun gradesWithAmpTables() {
        val lut = AmpLut.parse("B000200.amp", assets.read("grp", "B000200.amp")!!)
        val img = Wa2Image(2, 1, intArrayOf(0xFF804020.toInt(), 0), hasAlpha = true, premultiplied = true)
        val graded = lut.applyTo(img)
        // The table halves each channel, turning 0x80, 0x40 and 0x20 into 0x40, 0x20 and 0x10,
        // while alpha stays 0xFF.
        assertEquals(0xFF402010.toInt(), graded.get(0, 0))
        assertEquals(0, graded.get(1, 0))
        // Three tables grade R, G and B separately.
        val rgb = AmpLut.parse("rgb", ByteArray(768) { if (it / 256 == 1) 0 else (it % 256).toByte() })
        assertEquals(0xFF800020.toInt(), rgb.apply(0xFF804020.toInt()))
        // 700 bytes fit neither the 256-byte nor the 768-byte layout used above.
        assertThrows(IllegalArgumentException::class.java) { AmpLut.parse("bad", ByteArray(700)) }
    }

    companion object {
        private val root: File by lazy { TestGame.build(createTempDirectory("images").toFile()) }
        private val assets by lazy { Wa2Assets(root) }

        @JvmStatic @AfterClass
        fun cleanUp() {
            assets.close()
            root.deleteRecursively()
        }
    }
}
