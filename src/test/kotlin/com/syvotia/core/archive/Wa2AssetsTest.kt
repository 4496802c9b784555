package com.syvotia.core.archive

import com.syvotia.core.image.TgaDecoder
import com.syvotia.testing.TestGame
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Wa2AssetsTest {

    @Test
    fun readsKcapEntriesRawAndCompressedWithTheLooseFileFirst() {
        // bak/ holds BG1 loose, bak.pak a different copy (compressed) plus BG2 (raw).
        assertEquals(TestGame.BG1_COLOR, TgaDecoder.decode(assets.read("bak", TestGame.BG1_FILE)!!).get(5, 5))
        assertEquals(TestGame.BG2_COLOR, TgaDecoder.decode(assets.read("bak", TestGame.BG2_FILE)!!).get(5, 5))
        val pak = assets.kcap("bak")!!
        val shadowed = pak.read(pak.find(TestGame.BG1_FILE)!!)
        assertEquals(TestGame.BG1_PAK_COLOR, TgaDecoder.decode(shadowed).get(5, 5))
        // A compressed entry in a pak with no loose folder.
        val sprite = TgaDecoder.decode(assets.read("char", TestGame.SPRITE_FILE)!!, premultiply = false)
        assertEquals(200, sprite.width)
        assertEquals(TestGame.SPRITE_BODY_COLOR, sprite.get(100, 399))
        assertTrue(assets.exists("CHAR", TestGame.SPRITE_FILE.uppercase()))
        assertFalse(assets.exists("bak", "B999900.tga"))
        assertNull(assets.read("bak", "B999900.tga"))
        assertTrue(assets.isValid)
    }

    @Test
    fun readsAudioFromLacPaksAndLooseFiles() {
        assertArrayEquals(TestGame.ogg(2), assets.readAudio("BGM", "BGM_001_B.OGG"))
        assertArrayEquals(TestGame.ogg(3), assets.readAudio("VOICE", TestGame.VOICE_1.lowercase()))
        assertArrayEquals(TestGame.ogg(4), assets.readAudio("BGM", "BGM_004.OGG"))
        assertNull(assets.audio("BGM", "BGM_002.OGG"))
        assertTrue(LacArchive.isLac(File(root, "BGM.pak")))
        assertFalse(LacArchive.isLac(File(root, "script.pak")))
        assertNull(assets.lac("script"))
    }

    companion object {
        private val root: File by lazy { TestGame.build(createTempDirectory("assets").toFile()) }
        private val assets by lazy { Wa2Assets(root) }

        @JvmStatic @AfterClass
        fun cleanUp() {
            assets.close()
            root.deleteRecursively()
        }
    }
}
