/*
 * Publishes an offline AI pack on a ReleaseStandIn, points a fresh AppViewModel at that server
 * through customUpdateUrl, downloads the pack and checks the AiPackState that results. The helper
 * downloaded keeps the view model in a ViewModelStore owned by the test, so tearDown, by clearing
 * that store and closing the server, ends each test's state. The first test writes a pack directly
 * and follows it through an update check and a delete. The second compiles a pack from the test
 * game with AiPackTool and shows that a covered line of the running game is explained from the
 * pack while no AI is configured.
 */
package com.syvotia.android.ai

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.syvotia.android.AppViewModel
import com.syvotia.core.ai.AiPackEndpointConfig
import com.syvotia.core.ai.AiPackTool
import com.syvotia.core.ai.AiPackMeta
import com.syvotia.core.ai.AiSampleExplanation
import com.syvotia.core.ai.OfflineAiPack
import com.syvotia.core.ai.OfflineAiPackWriter
import com.syvotia.core.ai.PackEntry
import com.syvotia.stubs.ReleaseStandIn
import com.syvotia.testing.TestGame
import com.syvotia.testing.waitOnMainLooper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The offline AI pack from the release stand-in, reached through the customUpdateUrl setting. */
@RunWith(RobolectricTestRunner::class)
class AiPackControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own server, so nothing published by one test is seen by another.
     */
    private val server = ReleaseStandIn()
    private val store = ViewModelStore()

    @After
    fun tearDown() {
        // The view model made in downloaded is cleared before its server goes away.
        store.clear()
        server.close()
    }

    /** A view model that downloaded and installed [pack] from the release stand-in. */
    private fun downloaded(pack: File): AppViewModel {
        // The pack goes under the repo and tag the app asks for, and the app reaches this server
        // only after customUpdateUrl is set below.
        server.publish(AiPackEndpointConfig.OWNER_REPO, AiPackEndpointConfig.TAG, listOf(pack))
        val vm = ViewModelProvider.create(store, viewModelFactory { initializer { AppViewModel(app) } })[AppViewModel::class]
        vm.updateSettings { it.copy(customUpdateUrl = server.baseUrl) }
        // The download runs off the main thread, so waitOnMainLooper lets the main looper run
        // until busy drops, and only then is the state read.
        vm.ai.packs.download()
        waitOnMainLooper("download") { !vm.ai.packs.busy }
        // If the download ended in any other state, the test fails here with that state in the
        // message, not later at a cast.
        check(vm.ai.packs.state is AiPackState.Installed) { "state ${vm.ai.packs.state}" }
        return vm
    }

    @Test
    fun downloadInstallsThePackAndDeleteRemovesIt() {
        val sample = AiSampleExplanation.request()
        // The file name is the one the app asks for; mkdirs creates the release folder under
        // cacheDir first.
        val pack = File(app.cacheDir, "release/${OfflineAiPack.FILE_NAME}").apply { parentFile!!.mkdirs() }
        // The token reference carries the same first two values, "1001" and 5, that the
        // offlinePackCovers calls below ask with.
        OfflineAiPackWriter.write(
            pack,
            AiPackMeta("v1", "wa2-pack-v1", "gemini-flash", 1_700_000_000_000, 1, 1, 1),
            listOf(PackEntry.fromExplanation(AiSampleExplanation.build(), sample, OfflineAiPack.noteScopeHash(AiSampleExplanation.OFFICIAL_CN))),
            listOf(OfflineAiPackWriter.TokenRef("1001", 5, 0)),
        )
        val vm = downloaded(pack)
        val packs = vm.ai.packs
        val installed = packs.state as AiPackState.Installed
        assertEquals(1, installed.stats.entryCount)
        // An installed file of the written file's length shows that the download kept every byte.
        assertEquals(pack.length(), installed.path.length())
        assertTrue(vm.ai.offlinePackCovers("1001", 5, sample.sentence))

        // Same digest as installed: no update offered, and the card may say "up to date".
        packs.checkUpdate()
        waitOnMainLooper("check") { !packs.busy }
        val checked = packs.state as AiPackState.Installed
        assertNull(checked.updateInfo)
        assertTrue(checked.checked)

        packs.delete()
        // The deletion runs off the main thread, so the wait is on the file itself, and the state
        // is read only once the file is gone.
        waitOnMainLooper("delete") { !installed.path.exists() }
        assertEquals(AiPackState.NotInstalled, packs.state)
        // The same query that answered true before the delete now answers false.
        assertFalse(vm.ai.offlinePackCovers("1001", 5, sample.sentence))
    }

    @Test
    fun aCoveredLineOfTheRunningGameIsExplainedFromThePackWithoutAi() {
        // The pack tool builds the pack from the test game with one explained line, its first.
        val root = TestGame.build(File(app.filesDir, "game"))
        // extract writes its work files into gen, and an exit code of 0 is the success the test
        // requires.
        val gen = File(app.cacheDir, "gen")
        assertEquals(0, AiPackTool.run(arrayOf("extract", "--wa2-root", root.path, "--dir", gen.path)))
        File(gen, "out").mkdirs()
        // One answer line for item u00000, in JSON Lines form, with a translation, ruby and a
        // single chunk; the last assertions read these values back from the explanation.
        File(gen, "out/batch_0000.jsonl").writeText(
            """{"i":"u00000","translation":"雪在下。","ruby":[{"base":"雪","ruby":"ゆき"},{"base":"が降る。"}],""" +
                """"chunks":[{"surface":"雪が降る","reading":"ゆきがふる","textbookForm":"雪が降る","role":"谓语","meaning":"下雪",""" +
                """"vocab":[{"surface":"雪","lemma":"雪","lemmaReading":"ゆき","partOfSpeech":"noun","meaning":"雪"}]}],"grammar":[]}""" + "\n",
        )
        val pack = File(gen, OfflineAiPack.FILE_NAME)
        // compile builds the pack at pack.path from gen and the game root; here too the run must
        // exit 0.
        assertEquals(0, AiPackTool.run(arrayOf("compile", "--wa2-root", root.path, "--dir", gen.path, "--output", pack.path, "--allow-missing")))
        val vm = downloaded(pack)
        // With no AI configured, the checks at the end show that the explanation came from the
        // pack.
        assertFalse(vm.settings.ai.isConfigured)

        // The asset root is set asynchronously, and startGame needs it, so the wait comes first.
        vm.useCustomPath(root.path)
        waitOnMainLooper("asset root") { vm.assetRoot != null }
        vm.startGame(TestGame.SCENE_MAIN)
        waitOnMainLooper("game") { vm.session != null }
        val session = vm.session!!
        // Ticks of 16 ms, at most 500 (8 s of game time), stop as soon as the first line appears.
        repeat(500) { if (session.line == null) session.tick(16) }
        vm.ai.open(session, session.line!!, null)
        waitOnMainLooper("the explanation") { vm.ai.breakdown?.status is AiStatus.Ready }
        val expl = (vm.ai.breakdown!!.status as AiStatus.Ready).expl
        assertTrue(OfflineAiPack.isPackExplanation(expl))
        // The translation and the chunk surface are the values written into the batch line above.
        assertEquals("雪在下。", expl.translation)
        assertEquals(listOf("雪が降る"), expl.chunks.map { it.surface })
    }
}
