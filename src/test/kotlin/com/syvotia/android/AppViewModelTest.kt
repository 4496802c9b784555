/*
 * Robolectric tests that drive AppViewModel the way the Activity does, through a real
 * ViewModelStore, with the test game folder set as a custom asset path. Once a game is started,
 * the tests step its GameSession by ticking 16 ms frames and tapping, then check line advance and
 * branching, quick save and load with undo, slot locking, deletion and continue, and settings that
 * persist across view models. Every store created is cleared in tearDown, and the main looper is
 * then idled, so one test's view model does not outlive it.
 */
package com.syvotia.android

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.syvotia.android.data.SaveStore
import com.syvotia.android.game.GameSession
import com.syvotia.core.text.TextLang
import com.syvotia.testing.TestGame
import com.syvotia.testing.waitOnMainLooper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds every store newViewModel creates so that tearDown can clear each one, which clears its
     * view model.
     */
    private val stores = ArrayList<ViewModelStore>()

    @After
    fun tearDown() {
        stores.forEach { it.clear() }
        // Runs any main-looper tasks still queued, including those posted while the stores were
        // cleared, before the next test begins.
        idle()
    }

    /** A view model as the Activity gets it; cleared after the test. */
    private fun newViewModel(): AppViewModel {
        val store = ViewModelStore().also { stores += it }
        // The factory builds the view model from the application, as the Activity would; create
        // caches it in this store.
        return ViewModelProvider.create(store, viewModelFactory { initializer { AppViewModel(app) } })[AppViewModel::class]
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A view model pointed at the test game folder, its game started at scene 1001. */
    private fun startedGame(): Pair<AppViewModel, GameSession> {
        val root = TestGame.build(File(app.filesDir, "game"))
        val vm = newViewModel()
        // Waits for the start-up scan; the next assertion shows that the scan alone picks no asset
        // root for the test folder.
        waitOnMainLooper("start-up scan") { vm.candidates.isNotEmpty() }
        assertEquals(null, vm.assetRoot)
        // The path is passed with surrounding spaces; the assertion on settings.assetPath below
        // shows that it is stored trimmed.
        vm.useCustomPath(" ${root.path} ")
        waitOnMainLooper("asset root") { vm.assetRoot != null }
        assertEquals(root.absolutePath, vm.assetRoot!!.absolutePath)
        assertEquals(root.path, vm.settings.assetPath)
        vm.startGame(TestGame.SCENE_MAIN)
        waitOnMainLooper("game screen") { vm.screen == Screen.Game }
        // Starting from the title pushes the game on top of it, so the back stack holds exactly
        // these two screens.
        assertEquals(listOf(Screen.Title, Screen.Game), vm.backStack.toList())
        val s = vm.session!!
        frames(s)
        return vm to s
    }

    /** Runs frames until the session shows a fully revealed line, a choice, or ends. */
    private fun frames(s: GameSession) {
        // 2000 frames of 16 ms is 32 seconds of game time; a session that never stops fails with
        // an error instead of hanging.
        repeat(2000) {
            s.tick(16)
            if (s.choices.isNotEmpty() || s.ended || s.line != null && s.revealDone) return
        }
        error("no stop after 2000 frames")
    }

    /** Taps until the line changes (the first tap may only finish the reveal). */
    private fun tap(s: GameSession) {
        // The check below uses identity (!==), so a new line object counts as a change even if its
        // text is the same.
        val before = s.line
        repeat(20) {
            s.onTap()
            frames(s)
            if (s.line !== before || s.choices.isNotEmpty() || s.ended) return
        }
        error("taps did not advance")
    }

    private fun GameSession.jp() = engine.plain(line?.jp, TextLang.JP)

    @Test
    fun startGameAdvancesOnTapsAndFollowsTheChosenBranch() {
        val (_, s) = startedGame()
        assertEquals("雪が降る。", s.jp())
        assertEquals(1, s.line!!.ref.lineNo)
        tap(s)
        assertEquals(2, s.line!!.ref.lineNo)
        tap(s)
        assertEquals(listOf(TestGame.CHOICE_0_JP, TestGame.CHOICE_1_JP), s.choices.map { s.engine.plain(it.jp, TextLang.JP) })
        // Taps do not pass a choice.
        s.onTap(); frames(s)
        assertTrue(s.choices.isNotEmpty())
        // Index 1 picks the second option, whose branch leads to LINE4_JP.
        s.choose(1)
        frames(s)
        assertEquals(TestGame.LINE4_JP, s.jp())
        tap(s)
        assertEquals(TestGame.LINE5_JP, s.jp())
        tap(s)
        assertTrue(s.ended)
    }

    @Test
    fun quickSaveThenQuickLoadReturnsToTheLine() = runBlocking {
        val (vm, s) = startedGame()
        s.quickSave()
        assertTrue(vm.saves.exists(SaveStore.QUICK_SLOT))
        tap(s)
        assertEquals(2, s.line!!.ref.lineNo)
        s.quickLoad()
        assertEquals(1, s.line!!.ref.lineNo)
        assertEquals("雪が降る。", s.jp())
        // The load can be undone: back to line 2.
        s.undoAction!!.perform()
        assertEquals(2, s.line!!.ref.lineNo)
    }

    @Test
    fun slotsLockDeleteAndContinueTheLatest() {
        val (vm, s) = startedGame()
        runBlocking {
            assertTrue(s.saveTo(3))
            tap(s)
            // Sleeping 5 ms gives slot 7 a later save time than slot 3, so latestContinuable picks
            // 7 reliably.
            Thread.sleep(5)
            assertTrue(s.saveTo(7))
            val saves = vm.saves
            // An auto slot exists by now, in addition to the two slots saved explicitly.
            assertEquals(setOf(SaveStore.AUTO_SLOT, 3, 7), saves.listMeta().keys)
            saves.setLocked(3, true)
            assertTrue(saves.listMeta().getValue(3).locked)
            // A locked slot refuses both overwrite and delete, and each reports false.
            assertFalse(s.saveTo(3))
            assertFalse(saves.delete(3))
            saves.setLocked(3, false)
            assertTrue(s.loadFrom(3))
            assertEquals(1, s.line!!.ref.lineNo)
            assertTrue(saves.delete(3))
            assertEquals(7, saves.latestContinuable()!!.slot)
        }
        // The title's continue entry loads the newest save into a new session.
        vm.exitToTitle()
        // exitToTitle refreshes the continue entry asynchronously, so the test waits for it to
        // name slot 7.
        waitOnMainLooper("continue entry") { vm.latestContinuable?.slot == 7 }
        assertEquals(Screen.Title, vm.screen)
        vm.continueLatest()
        waitOnMainLooper("loaded game") { vm.screen == Screen.Game && vm.session != null }
        assertEquals(2, vm.session!!.line!!.ref.lineNo)
        // Undoing a quick save leaves a locked quick slot as it is.
        runBlocking {
            vm.session!!.quickSave()
            vm.saves.setLocked(SaveStore.QUICK_SLOT, true)
            vm.session!!.undoAction!!.perform()
        }
        assertTrue(vm.saves.exists(SaveStore.QUICK_SLOT))
    }

    @Test
    fun settingsSurviveARestartAndTheFeedbackEmailFollowsItsPreference() {
        val prefs = app.getSharedPreferences("syvotia_agent_feedback", Context.MODE_PRIVATE)
        // A blank settings.json takes the cached address and writes it back.
        prefs.edit().putString("agent_feedback_email", " me@example.org\u200B ").commit()
        val first = newViewModel()
        assertEquals("me@example.org", first.settings.agentFeedbackEmail)
        // The update also trims the address and writes it back to the preference.
        first.updateSettings { it.copy(textSpeed = 80, customUpdateUrl = "http://127.0.0.1:9/", agentFeedbackEmail = " you@example.org ") }
        assertEquals("you@example.org", prefs.getString("agent_feedback_email", null))

        // settings.json wins over a differing preference, which is overwritten.
        prefs.edit().putString("agent_feedback_email", "other@example.org").commit()
        val second = newViewModel()
        // Equal settings objects show that every field, not only the two checked below, survived
        // the restart.
        assertEquals(first.settings, second.settings)
        assertEquals("http://127.0.0.1:9/", second.settings.customUpdateUrl)
        assertEquals("you@example.org", prefs.getString("agent_feedback_email", null))
        assertNotNull(File(app.filesDir, "settings.json").takeIf { it.isFile })
    }
}
