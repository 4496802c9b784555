package com.syvotia.android.ui

import com.syvotia.android.MainActivity
import com.syvotia.android.Phone
import com.syvotia.android.Screen
import com.syvotia.android.game.GameSession
import com.syvotia.testing.TestGame
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Quick save/load with its undo in game, and a slot loaded from the title's Load screen, through the screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-420dpi")
class SaveLoadFlowTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val phone = Phone(activity)
    private val vm = phone.vm
    private val metrics = activity.resources.displayMetrics

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun shows(text: String) = phone.nodes(text).isNotEmpty()

    /** The test game, then 序章 IC from the title; returns at the first line shown in full. */
    private fun startGame(): GameSession {
        val game = TestGame.build(File(activity.filesDir, "game"))
        vm.useCustomPath(game.path)
        phone.waitUntil("the game folder") { vm.assetRoot == game }
        phone.tap("序章 IC")
        phone.waitUntil("the game screen") { vm.screen == Screen.Game }
        val s = vm.session!!
        phone.waitUntil("the first line") { s.line != null && s.revealDone }
        return s
    }

    /** Taps the stage above the message deck until the next line is shown in full. */
    private fun advance(s: GameSession) {
        val before = s.line
        var taps = 0
        while (s.line === before || !s.revealDone) {
            check(taps++ < 10) { "taps did not advance" }
            phone.tap(metrics.widthPixels / 2f, metrics.heightPixels * 0.12f)
        }
    }

    private fun lineNo(s: GameSession) = s.line?.ref?.lineNo

    @Test
    fun quickSaveAdvanceQuickLoadReturnsToTheLineAndUndoLastsItsWindow() {
        val s = startGame()
        // The portrait bar may show the short labels (Q.S, Q.L).
        phone.tap("Q.S")
        phone.waitUntil("the quick save") { vm.saves.exists(0) }
        advance(s)
        assertEquals(2, lineNo(s))

        phone.tap("Q.L")
        phone.waitUntil("the quick load") { lineNo(s) == 1 }
        assertTrue(s.revealDone)
        // The load offers UNDO, which steps forward again to the line left.
        phone.waitUntil("the undo key") { shows("UNDO") }
        phone.tap("UNDO")
        phone.waitUntil("the undone load") { lineNo(s) == 2 }
        assertTrue(shows("Load undone"))

        // A new load's offer is gone once its window has passed.
        phone.tap("Q.L")
        phone.waitUntil("the second quick load") { lineNo(s) == 1 && shows("UNDO") }
        phone.passTime(GameSession.UNDO_WINDOW_MS + 200)
        assertEquals(null, s.undoAction)
        assertTrue(!shows("UNDO"))
        assertEquals(1, lineNo(s))
    }

    @Test
    fun aSlotLoadedFromTheTitlesLoadScreenResumesAtTheSavedLine() {
        val s = startGame()
        advance(s)
        assertEquals(2, lineNo(s))
        phone.tap("MENU")
        phone.tap("保存 Save")
        phone.tap("No.03")
        phone.waitUntil("the slot save") { vm.saves.exists(3) }
        phone.back()
        // Past the save: on to the choice, then back to the title.
        phone.tap(metrics.widthPixels / 2f, metrics.heightPixels * 0.12f)
        phone.waitUntil("the choice") { s.choices.isNotEmpty() }
        vm.exitToTitle()
        // Continue appears once the title has read the saves; waiting keeps the buttons still.
        phone.waitUntil("the title") { vm.screen == Screen.Title && vm.latestContinuable != null }

        phone.tap("读取进度 Load")
        phone.waitUntil("the Load screen") { vm.screen == Screen.Load }
        phone.tap("No.03")
        phone.waitUntil("the loaded game") { vm.screen == Screen.Game && vm.session?.line != null }
        val loaded = vm.session!!
        assertEquals(2, lineNo(loaded))
        assertTrue(loaded.choices.isEmpty())
        assertEquals(TestGame.SCENE_MAIN, loaded.scriptAssetTag)
    }
}
