package com.syvotia.core.engine

import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.script.Value
import com.syvotia.core.script.WaitState
import com.syvotia.core.text.TextLang
import com.syvotia.testing.TestGame
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Wa2EngineTest {

    private fun engine(system: SystemData = SystemData()) = Wa2Engine(assets, system = system)

    /** Pumps frames until the engine waits for the player or ends. */
    private fun Wa2Engine.pump(): WaitState? {
        repeat(1000) {
            when (val w = update(16)) {
                WaitState.Click, WaitState.Choice, WaitState.Ended -> return w
                is WaitState.Movie -> movieFinished()
                else -> Unit
            }
        }
        error("no stop after 1000 frames")
    }

    private fun Wa2Engine.jp(ruby: Boolean = false) = plain(currentLine?.jp, TextLang.JP, ruby)

    @Test
    fun showsLinesWithSpeakerRubyAndWaitsForClicks() {
        val e = engine()
        assertTrue(e.start(TestGame.SCENE_MAIN))
        assertEquals(WaitState.Click, e.pump())
        val line = e.currentLine!!
        assertEquals("雪が降る。", e.jp())
        assertEquals("雪(ゆき)が降る。", e.jp(ruby = true))
        assertEquals("雪下了。", e.plain(line.cn, TextLang.CN))
        assertEquals(TestGame.SPEAKER_JP, e.plain(line.speakerJp, TextLang.JP))
        assertEquals(TestGame.SPEAKER_CN, e.plain(line.speakerCn, TextLang.CN))
        assertEquals(1, line.ref.lineNo)
        assertEquals(TestGame.BG1_FILE, e.stage.bg)
        assertEquals(listOf(TestGame.SPRITE_FILE), e.stage.sprites.map { it.image })
        assertTrue(e.stage.windowVisible)
        val events = e.drainEvents()
        assertTrue(EngineEvent.PlayBgm(TestGame.BGM_MAIN, "BGM_001_A.OGG", "BGM_001_B.OGG", 0, 255) in events)
        assertTrue(events.any { it is EngineEvent.PlayVoice && it.voice.file == TestGame.VOICE_1 })
        assertTrue(EngineEvent.PlaySe(SE_ONESHOT_CHANNEL, TestGame.SE_ONCE, false, 255, 0) in events)
        // Frames alone do not pass a click wait.
        repeat(5) { assertEquals(WaitState.Click, e.update(16)) }
        assertEquals(1, e.currentLine!!.ref.lineNo)
        e.advance()
        assertEquals(WaitState.Click, e.pump())
        assertEquals("窓の外は白い。\n鐘が鳴る。", e.jp())
        assertNull(e.currentLine!!.speakerJp)
        assertTrue(e.system.read.isRead(TestGame.SCENE_MAIN, 1))
        assertFalse(e.system.read.isRead(TestGame.SCENE_MAIN, 2))
    }

    /** Plays scene 1001 taking choice [pick]; returns the JP text of every line shown. */
    private fun playMain(e: Wa2Engine, pick: Int): List<String> {
        e.start(TestGame.SCENE_MAIN)
        val lines = ArrayList<String>()
        while (true) when (e.pump()) {
            WaitState.Click -> { lines += e.jp(); e.advance() }
            WaitState.Choice -> {
                assertEquals(listOf(TestGame.CHOICE_0_JP, TestGame.CHOICE_1_JP), e.choices.map { e.plain(it.jp, TextLang.JP) })
                e.choose(pick)
            }
            else -> return lines
        }
    }

    @Test
    fun aChoiceChangesThePath() {
        val station = engine()
        assertEquals(listOf("雪が降る。", "窓の外は白い。\n鐘が鳴る。", TestGame.LINE3_JP, TestGame.LINE5_JP), playMain(station, 0))
        assertEquals(1, station.system.gflags[TestGame.FLAG_STATION])
        assertEquals(0, station.system.gflags[TestGame.FLAG_HOME])
        assertTrue("v100011" in station.system.cgFlags)
        assertTrue(station.isEnded)
        assertEquals(Value.I(5), station.vm.globals[1])

        val home = engine()
        assertEquals(TestGame.LINE4_JP, playMain(home, 1)[2])
        assertEquals(1, home.system.gflags[TestGame.FLAG_HOME])
        assertEquals(0, home.system.gflags[TestGame.FLAG_STATION])
        assertTrue(home.system.cgFlags.isEmpty())
    }

    @Test
    fun loadResumesAtTheSavedLine() {
        val e = engine()
        e.start(TestGame.SCENE_MAIN)
        e.pump(); e.advance(); e.pump()
        // NaN in a global (the VM's asin/acos/sqrt can make one) must not break saving.
        e.vm.globals[1] = Value.F(Float.NaN)
        val json = e.save().toJson()

        val loaded = engine()
        loaded.load(SaveData.fromJson(json))
        assertEquals(WaitState.Click, loaded.pump())
        assertEquals(2, loaded.currentLine!!.ref.lineNo)
        assertEquals("窓の外は白い。\n鐘が鳴る。", loaded.jp())
        assertEquals(TestGame.BG1_FILE, loaded.stage.bg)
        assertTrue((loaded.vm.globals[1] as Value.F).v.isNaN())
        assertTrue(EngineEvent.PlayBgm(TestGame.BGM_MAIN, "BGM_001_A.OGG", "BGM_001_B.OGG", 0, 255) in loaded.drainEvents())
        loaded.advance()
        assertEquals(WaitState.Choice, loaded.pump())
    }

    @Test
    fun systemDataRoundTripsAsJson() {
        val e = engine()
        playMain(e, 0)
        val copy = SystemData()
        copy.loadJson(e.system.toJson())
        for (line in listOf(1, 2, 3, 5)) assertTrue(copy.read.isRead(TestGame.SCENE_MAIN, line))
        assertFalse(copy.read.isRead(TestGame.SCENE_MAIN, 4))
        assertEquals(1, copy.gflags[TestGame.FLAG_STATION])
        assertEquals(1, copy.gflags[100 + TestGame.BGM_MAIN])
        assertEquals(e.system.cgFlags, copy.cgFlags)
        assertEquals(setOf(TestGame.BGM_MAIN), copy.bgmFlags)
    }

    @Test
    fun headlessRunnerRunsASceneToItsEnd() {
        val runner = HeadlessRunner(engine(), chooser = { 1 })
        runner.engine.start(TestGame.SCENE_MAIN)
        assertEquals(4, runner.run())
        assertEquals(listOf(1, 2, 4, 5), runner.trace.map { it.lineNo })
        assertEquals(TestGame.SPEAKER_JP, runner.trace[0].speakerJp)
        assertEquals(TestGame.VOICE_1, runner.trace[0].voice)
        assertEquals(TestGame.LINE4_JP, runner.trace[2].jp)
        assertEquals("回到了家。", runner.trace[2].cn)
        assertEquals(emptyList<String>(), runner.trace[2].sprites)
        assertEquals(listOf(listOf(TestGame.CHOICE_0_JP, TestGame.CHOICE_1_JP)), runner.choicesSeen)
        assertTrue(EngineEvent.GameEnded in runner.events)

        // Scene 2001: a movie, a masked transition to a graded background, a looping SE.
        val second = HeadlessRunner(engine())
        second.engine.start(TestGame.SCENE_SECOND)
        assertEquals(2, second.run())
        assertEquals(TestGame.BG2_FILE, second.trace[0].bg)
        assertEquals("B000200.amp", second.trace[0].lut)
        assertEquals("冬の空。", second.trace[0].jp)
        assertTrue(EngineEvent.PlayMovie(TestGame.MOVIE) in second.events)
        assertTrue(EngineEvent.PlayBgm(TestGame.BGM_SECOND, null, "BGM_004.OGG", 0, 255) in second.events)
        assertTrue(EngineEvent.PlaySe(0, TestGame.SE_LOOP, true, 200, 0) in second.events)
    }

    @Test
    fun startFailsForAMissingScene() {
        assertFalse(engine().start("no-such-scene"))
    }

    companion object {
        private val root: File by lazy { TestGame.build(createTempDirectory("engine").toFile()) }
        private val assets by lazy { Wa2Assets(root) }

        @JvmStatic @AfterClass
        fun cleanUp() {
            assets.close()
            root.deleteRecursively()
        }
    }
}
