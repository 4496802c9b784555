/*
 * Renders the test game's stage and text onto Android bitmaps under Robolectric's native graphics.
 * Each test builds the test game into a fresh folder in setUp, and tearDown closes its assets.
 * atFirstLine runs an engine until it first waits for a click. The tests then read pixels from a
 * StageView's thumbnail, or from bitmaps that the atlas and fallback text painters draw a line
 * onto.
 */
package com.syvotia.android.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import com.syvotia.android.bridge.AtlasTextPainter
import com.syvotia.android.bridge.FallbackTextPainter
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.Wa2Engine
import com.syvotia.core.script.WaitState
import com.syvotia.core.text.TextLang
import com.syvotia.testing.TestGame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StageRenderTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var assets: Wa2Assets

    @Before fun setUp() { assets = Wa2Assets(TestGame.build(tmp.newFolder("game"))) }

    @After fun tearDown() = assets.close()

    /** An engine on [scene]'s first line, movies ended at once. */
    private fun atFirstLine(scene: String): Wa2Engine {
        val engine = Wa2Engine(assets)
        assertTrue(engine.start(scene))
        // Up to 1000 updates of 16 ms. A movie wait is ended at once through movieFinished so the
        // run reaches the scene's first line, and any other wait state just lets time pass.
        repeat(1000) {
            when (engine.update(16)) {
                WaitState.Click -> return engine
                is WaitState.Movie -> engine.movieFinished()
                else -> Unit
            }
        }
        error("no line in $scene")
    }

    /** What a [StageView] bound to a cache shows for [scene]'s first line, as its thumbnail. */
    private fun stageFrame(scene: String): Bitmap {
        val view = StageView(RuntimeEnvironment.getApplication())
        view.cache = AssetImageCache(assets)
        view.setStage(atFirstLine(scene).stage)
        // Composing runs off the main thread and is presented back on it.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val frame = view.captureThumbnail()
            // A pixel still black means nothing has been presented yet. Up to 500 tries, 10 ms
            // apart, give the view about 5 s before failing.
            if (frame.getPixel(4, 4) != Color.BLACK) return frame
            Thread.sleep(10)
        }
        error("stage never presented")
    }

    @Test
    fun stageShowsTheBackgroundGradedByItsAmpTable() {
        assertEquals(TestGame.BG1_COLOR, stageFrame(TestGame.SCENE_MAIN).getPixel(4, 4))
        // B000200.amp halves every channel of the second scene's background.
        assertEquals(0xFF205020.toInt(), stageFrame(TestGame.SCENE_SECOND).getPixel(4, 4))
    }

    @Test
    fun atlasPainterPutsALinesGlyphsOnABitmap() {
        val engine = atFirstLine(TestGame.SCENE_MAIN)
        val glyphs = GlyphAtlasText(assets, engine.decoder)
        assertTrue(glyphs.isAtlasAvailable(TextLang.JP))
        val bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
        val height = AtlasTextPainter(glyphs).draw(
            Canvas(bitmap), engine.currentLine!!.jp, TextLang.JP, 0f, 0f, 400f, 32f, Color.WHITE,
        )
        assertTrue(height > 0f)
        val pixels = IntArray(400 * 100).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 100) }
        // `ushr 24` leaves the alpha byte, so this counts the pixels the glyphs touched; more than
        // 100 rules out a blank bitmap.
        assertTrue(pixels.count { it ushr 24 != 0 } > 100)
    }

    @Test
    fun fallbackPainterRedrawsALineAsFirstDrawnAfterAnotherSizeAndColour() {
        val engine = atFirstLine(TestGame.SCENE_MAIN)
        val painter = FallbackTextPainter(engine.decoder)
        val line = engine.currentLine!!.jp
        // Each call draws onto a fresh 400×100 bitmap, so the arrays hold only what this one draw
        // put down.
        fun drawn(sizePx: Float, color: Int): IntArray {
            val bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
            painter.draw(Canvas(bitmap), line, TextLang.JP, 0f, 0f, 400f, sizePx, color)
            return IntArray(400 * 100).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 100) }
        }
        val first = drawn(20f, Color.RED)
        assertTrue(first.count { it ushr 24 != 0 } > 100)
        // A draw at another size and colour between the two red ones. The redraw must still match
        // the first pixel for pixel, so nothing this draw leaves in the painter may change it.
        drawn(40f, Color.BLUE)
        assertTrue(first.contentEquals(drawn(20f, Color.RED)))
    }
}
