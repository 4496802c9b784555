/*
 * Plays the test game on MainActivity's screen with Phone. The tests go from the title into a
 * scene and through a choice back to the title; skip a movie on the second tap; use AUTO, the log
 * and the menu's return to title with an auto save; and open the AI panel against a GeminiStandIn,
 * whose second open is served from the cache. useTestGame loads the test game as the custom
 * folder, and startGame also taps the scene and waits for the first line in full. Each step checks
 * the GameSession from vm.session alongside what the screen shows.
 */
package com.syvotia.android.game

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.syvotia.android.MainActivity
import com.syvotia.android.Phone
import com.syvotia.android.Screen
import com.syvotia.android.ai.AiStatus
import com.syvotia.stubs.GeminiStandIn
import com.syvotia.testing.TestGame
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-420dpi")
class GameScreenTest {
    /**
     * The activity is built and set up for each test instance, and tearDown takes it down.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val phone = Phone(activity)
    private val vm = phone.vm
    /**
     * These pixel sizes follow from the qualifiers, and tapStage takes its point from them.
     */
    private val metrics = activity.resources.displayMetrics

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /** The test game as the custom folder. */
    private fun useTestGame() {
        val game = TestGame.build(File(activity.filesDir, "game"))
        vm.useCustomPath(game.path)
        // The folder is set asynchronously, so frames pass until assetRoot equals the built
        // folder.
        phone.waitUntil("the custom folder") { vm.assetRoot == game }
    }

    /** The test game, then 序章 IC from the title; returns at the first line shown in full. */
    private fun startGame(): GameSession {
        useTestGame()
        phone.tap("序章 IC")
        phone.waitUntil("the game screen") { vm.screen == Screen.Game }
        val s = vm.session!!
        phone.waitUntil("the first line") { s.line != null && s.revealDone }
        return s
    }

    /** A tap on the stage, above the message deck. */
    private fun tapStage() = phone.tap(metrics.widthPixels / 2f, metrics.heightPixels * 0.12f)

    @Test
    fun tapsPlayTheSceneThroughAChoiceBackToTheTitle() {
        val s = startGame()
        assertEquals(1, s.line!!.ref.lineNo)

        var taps = 0
        // At most 10 taps, so a scene that never offers a choice fails instead of looping.
        while (s.choices.isEmpty()) {
            check(taps++ < 10) { "no choice after 10 taps" }
            tapStage()
        }
        // The choice cards are the clickables that show no text (their text is painted).
        val cards = phone.nodes { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config }
            .sortedBy { it.boundsInRoot.top }
        // The test game's choice has two cards, and sorting by top puts the first option first.
        assertEquals(2, cards.size)
        // A finger's tap (Phone taps with the mouse, whose first press on new cards inside the
        // stage's gesture detector only hovers them).
        val first = cards.first().boundsInRoot.center
        val scene = activity.scene!!
        scene.sendPointerEvent(PointerEventType.Press, first, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, first, type = PointerType.Touch)
        phone.waitUntil("the chosen branch") { s.choices.isEmpty() && s.line?.ref?.lineNo == 3 }

        taps = 0
        while (vm.screen == Screen.Game) {
            // Each round taps once and lets 50 ms pass, at most 10 times, until the screen leaves
            // Game.
            check(taps++ < 10) { "the scene did not end after 10 taps" }
            tapStage()
            phone.passTime(50)
        }
        assertEquals(Screen.Title, vm.screen)
    }

    @Test
    fun aFirstViewMovieSkipsOnTheSecondTapAndTheSceneGoesOn() {
        useTestGame()
        // 终章 CC starts the scene whose movie plays before its first line.
        phone.tap("终章 CC")
        phone.waitUntil("the movie") { vm.session?.movie != null }
        val s = vm.session!!
        assertEquals(TestGame.MOVIE, s.movie)
        // The first tap leaves the movie playing and shows a skip hint; only the second tap clears
        // it.
        tapStage()
        assertEquals(TestGame.MOVIE, s.movie)
        assertTrue(phone.nodes("Tap again to skip").isNotEmpty())
        tapStage()
        assertEquals(null, s.movie)
        phone.waitUntil("the first line after the movie") { s.line?.ref?.lineNo == 1 }
        // The skipped movie is still recorded as viewed in the settings.
        assertEquals(setOf(TestGame.MOVIE), vm.settings.viewedMovies)
    }

    @Test
    fun autoAdvancesTheLogListsTheLinesAndTheMenuReturnsToTitleWithAnAutoSave() {
        val s = startGame()
        phone.tap("AUTO")
        assertTrue(s.autoMode)
        phone.waitUntil("auto to reach line 2") { s.line?.ref?.lineNo == 2 }

        // AI buttons on screen before the log opens, to be subtracted below.
        val aiButtons = phone.nodes("✨ AI").size
        phone.tap("LOG")
        assertEquals(Overlay.BACKLOG, s.overlay)
        // One AI button a backlog line, over the quick bar's own.
        assertEquals(s.backlog().size, phone.nodes("✨ AI").size - aiButtons)
        phone.back()
        assertEquals(Overlay.NONE, s.overlay)

        phone.tap("MENU")
        assertEquals(Overlay.MENU, s.overlay)
        phone.tap("返回标题 Title")
        // The confirmation's own button carries the same label.
        val confirm = phone.nodes("返回标题 Title").last().boundsInRoot.center
        phone.tap(confirm.x, confirm.y)
        // Returning to the title leaves a save, so latestContinuable becomes non-null and the
        // title offers 继续 Continue.
        phone.waitUntil("the title with a save to continue") { vm.screen == Screen.Title && vm.latestContinuable != null }
        assertNotNull(phone.node("继续 Continue"))
    }

    @Test
    fun theAiKeyExplainsTheLineFromTheServerAndTheSecondOpenComesFromTheCache() {
        // use closes the server when the block ends, and the key and address are set before the
        // game starts.
        GeminiStandIn().use { server ->
            vm.updateSettings { it.copy(ai = it.ai.copy(customBaseUrl = server.baseUrl, geminiApiKey = "test-key")) }
            val s = startGame()
            phone.tap("✨ AI")
            phone.waitUntil("the explanation") { vm.ai.breakdown?.status is AiStatus.Ready }
            val st = vm.ai.breakdown!!
            val expl = st.explanation!!
            assertEquals(Overlay.AI, s.overlay)
            // One request was made, for the explanation.
            assertEquals(1, server.requests.size)
            assertTrue(phone.nodes(expl.translation).isNotEmpty())

            // A tapped character of the sentence selects its chunk.
            val char = phone.nodes { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(expl.sentence.substring(1, 2)) }
            val at = char.first().boundsInRoot.center
            phone.tap(at.x, at.y)
            assertNotNull(st.activeChunk)

            // Back closes both the panel and the AI overlay.
            phone.back()
            assertEquals(null, vm.ai.breakdown)
            assertEquals(Overlay.NONE, s.overlay)
            phone.tap("✨ AI")
            phone.waitUntil("the cached explanation") { vm.ai.breakdown?.status is AiStatus.Ready }
            // The count is still 1, so the second open did not reach the server.
            assertEquals(1, server.requests.size)
        }
    }
}
