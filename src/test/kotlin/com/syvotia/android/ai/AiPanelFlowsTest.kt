/*
 * Drives the AI explanation panel of AppViewModel against a GeminiStandIn on a running test game,
 * without the UI. openFirstLine sets the server address and key, loads the test game, ticks the
 * session to its first line and opens the panel, and it returns once the status is Ready or Error.
 * One test follows a follow-up question, a reopen, a regenerate and stars, counting server
 * requests and reading the notebook. The other uses the key "quota" and checks the QUOTA error and
 * the offline explanation that follows.
 */
package com.syvotia.android.ai

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.syvotia.android.AppViewModel
import com.syvotia.core.ai.AiErrorCode
import com.syvotia.stubs.GeminiStandIn
import com.syvotia.testing.TestGame
import com.syvotia.testing.waitOnMainLooper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Follow-ups, regenerate, stars and a failing server, on the explanation panel of a running game. */
@RunWith(RobolectricTestRunner::class)
class AiPanelFlowsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each test gets its own server, which tearDown closes after clearing the store.
     */
    private val server = GeminiStandIn()
    private val store = ViewModelStore()
    /**
     * The view model lives in the test's own store, so clearing that store in tearDown also clears
     * the view model.
     */
    private val vm = ViewModelProvider.create(store, viewModelFactory { initializer { AppViewModel(app) } })[AppViewModel::class]

    @After
    fun tearDown() {
        store.clear()
        server.close()
    }

    /** Opens the panel on the first line of the test game, with the stand-in reached by [key]. */
    private fun openFirstLine(key: String): AiBreakdownState {
        // Prefetch is turned off here, and the tests count the server's requests exactly.
        vm.updateSettings { it.copy(aiPrefetchEnabled = false, ai = it.ai.copy(customBaseUrl = server.baseUrl, geminiApiKey = key)) }
        vm.useCustomPath(TestGame.build(File(app.filesDir, "game")).path)
        waitOnMainLooper("asset root") { vm.assetRoot != null }
        vm.startGame(TestGame.SCENE_MAIN)
        waitOnMainLooper("game") { vm.session != null }
        val session = vm.session!!
        // Ticks of 16 ms, at most 500, stop as soon as the first line appears.
        repeat(500) { if (session.line == null) session.tick(16) }
        vm.ai.open(session, session.line!!, null)
        // Either ending counts, since the quota test expects an error.
        waitOnMainLooper("an answer") { vm.ai.breakdown?.status.let { it is AiStatus.Ready || it is AiStatus.Error } }
        return vm.ai.breakdown!!
    }

    @Test
    fun aFollowUpIsKeptRegenerateAsksAgainAndStarsReachTheNotebook() {
        val ai = vm.ai
        val st = openFirstLine("test-key")
        val expl = (st.status as AiStatus.Ready).expl
        // The only request so far is the one for the explanation itself.
        assertEquals(1, server.requests.size)

        ai.askFollowUp("为什么用这个词？")
        // The thread then holds the question and the reply, and pendingQuestion is null once the
        // reply is in.
        waitOnMainLooper("the reply") { st.thread.size == 2 && st.pendingQuestion == null }
        assertEquals(2, server.requests.size)
        assertEquals(listOf("user", "model"), st.thread.map { it.role })
        assertEquals("为什么用这个词？", st.thread[0].text)
        // The thread is saved under the explanation id asynchronously, so the test waits until the
        // notebook returns an equal list.
        waitOnMainLooper("the saved thread") { ai.notebook.loadThread(expl.id) == st.thread }

        // Reopening the line shows the kept thread without asking again.
        val session = vm.session!!
        ai.close(session)
        ai.open(session, session.line!!, null)
        waitOnMainLooper("the reopened thread") { ai.breakdown?.status is AiStatus.Ready && ai.breakdown!!.thread.size == 2 }
        // The count is still 2, so the reopen made no request.
        assertEquals(2, server.requests.size)

        ai.regenerate()
        // Regenerate makes the third request.
        waitOnMainLooper("the regenerated answer") { server.requests.size == 3 && ai.breakdown?.status is AiStatus.Ready }

        val shown = ai.breakdown!!.explanation!!
        val vocab = shown.vocab.first()
        val grammar = shown.grammar.first()
        // Each toggle returns true here, on an item that had no star before.
        assertTrue(ai.toggleVocabStar(vocab))
        assertTrue(ai.toggleGrammarStar(grammar))
        assertTrue(ai.toggleSentenceStar())
        val stars = ai.notebook.stars()
        assertEquals(listOf(vocab.lemma), stars.vocab.map { it.lemma })
        assertEquals(listOf(grammar.pattern), stars.grammar.map { it.pattern })
        assertEquals(setOf(shown.id), stars.sentences)
        // The starred sentence also shows up in the notebook's sentence list under the shown id.
        assertTrue(ai.notebook.sentences().any { it.explanationId == shown.id })
    }

    @Test
    fun aFailingServerShowsTheErrorAndTheOfflineExplanationStillWorks() {
        // The key "quota" leads to an Error status with code QUOTA.
        val st = openFirstLine("quota")
        val error = st.status as AiStatus.Error
        assertEquals(AiErrorCode.QUOTA, error.code)

        // showOffline changes st's status in place, so the same st now reads Ready with an
        // explanation whose model is "offline".
        vm.ai.showOffline()
        val offline = (st.status as AiStatus.Ready).expl
        assertEquals("offline", offline.model)
        assertEquals(st.sentence.text, offline.sentence)
        assertTrue(offline.chunks.isNotEmpty())
    }
}
