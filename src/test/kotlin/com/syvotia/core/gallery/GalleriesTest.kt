/*
 * Exercises the CG, BGM and scene-replay galleries against the generated game folder, checking
 * each unlock before and after the engine has run. System data comes from one of three sources: a
 * fresh SystemData, playedMain's headless run of scene 1001, or a replay started on the engine
 * itself. The folder and its asset reader are built lazily once per class and shared by all three
 * tests, then closed and deleted after them.
 */
package com.syvotia.core.gallery

import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.EngineEvent
import com.syvotia.core.engine.HeadlessRunner
import com.syvotia.core.engine.SystemData
import com.syvotia.core.engine.Wa2Engine
import com.syvotia.testing.TestGame
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GalleriesTest {

    /** System data after playing scene 1001 to its end, taking the first choice. */
    private fun playedMain(): SystemData {
        // A new engine is made on each call, so no test sees another's flags. On choice 0, scene
        // 1001 plays BGM 1 and shows CG_A1, but neither CG_A2 nor the CC picture.
        val engine = Wa2Engine(assets)
        engine.start(TestGame.SCENE_MAIN)
        HeadlessRunner(engine).run()
        return engine.system
    }

    @Test
    fun cgGalleryGroupsTheFolderAndUnlocksByCgFlags() {
        val gallery = CgGallery.fromAssets(assets)
        // Ids are the CG names less their last digit: v100011 and v100012 share v10001, the loose
        // replay CG gives v10170, and grp.pak's v200011 gives v20001.
        assertEquals(listOf("v10001", "v10170", "v20001"), gallery.groups.map { it.id })
        val first = gallery.groups[0]
        assertEquals(listOf(TestGame.CG_A1, TestGame.CG_A2), first.variations)
        assertEquals(listOf(CgCategory.IC, CgCategory.IC, CgCategory.CC), gallery.groups.map { it.category })
        assertEquals("grp.pak", gallery.archiveOf("v200011"))
        assertFalse(gallery.isUnlocked(first, SystemData()))

        val system = playedMain()
        assertTrue(gallery.isUnlocked(first, system))
        // Only one of the group's two variations has been seen, and that is enough for the group
        // to count as unlocked.
        assertEquals(1, first.unlockedCount(system))
        assertTrue(gallery.isUnlocked(TestGame.CG_A1, system))
        assertFalse(gallery.isUnlocked(TestGame.CG_A2, system))
        assertFalse(gallery.isUnlocked(gallery.groups[2], system))
    }

    @Test
    fun bgmGalleryUnlocksPlayedTracksAndResolvesTheirFiles() {
        val main = BgmGallery.tracks.first { it.bgmId == TestGame.BGM_MAIN }
        val second = BgmGallery.tracks.first { it.bgmId == TestGame.BGM_SECOND }
        assertFalse(main.isUnlocked(SystemData()))
        val system = playedMain()
        assertTrue(main.isUnlocked(system))
        assertFalse(second.isUnlocked(system))
        // BGM 1 resolves to the intro and loop pair in BGM.pak, with the default fade of 0 and
        // volume of 255.
        assertEquals(
            EngineEvent.PlayBgm(TestGame.BGM_MAIN, "BGM_001_A.OGG", "BGM_001_B.OGG", 0, 255),
            BgmGallery.resolvePlayEvent(assets, main, system),
        )
        // BGM 4 has only a loose loop file, and 30 fade frames come out as 500 ms, matching scene
        // 2001's 30-frame wait.
        assertEquals(
            EngineEvent.PlayBgm(TestGame.BGM_SECOND, null, "BGM_004.OGG", 500, 128),
            BgmGallery.resolvePlayEvent(assets, second, system, fadeFrames = 30, vol = 128),
        )
        // The test folder holds no file for track 2, so no event is built.
        assertNull(BgmGallery.resolvePlayEvent(assets, BgmGallery.tracks.first { it.bgmId == 2 }, system))
        // Track 34 unlocks through gflags 104 and 163 together.
        system.gflags[104] = 1
        system.gflags[163] = 1
        BgmGallery.applyAutoUnlocks(system)
        assertEquals(1, system.gflags[134])
        assertTrue(BgmGallery.tracks.first { it.bgmId == 34 }.isUnlocked(system))
    }

    @Test
    fun sceneReplayUnlocksOnceItsSceneIsSeenAndReplaysIt() {
        val entry = SceneReplayGallery.bySlot(TestGame.REPLAY_SLOT)!!
        assertEquals(TestGame.SCENE_REPLAY, entry.scriptName)
        assertEquals(TestGame.REPLAY_THUMB, entry.resolveThumbnail(assets))
        assertNull(SceneReplayGallery.bySlot(2)!!.resolveThumbnail(assets))
        val engine = Wa2Engine(assets)
        assertFalse(entry.isUnlocked(engine.system))

        // The replay script ends at its return when started alone, so its one line is the whole
        // run.
        assertTrue(engine.startReplay(entry.slotNumber, entry.scriptName))
        val runner = HeadlessRunner(engine)
        assertEquals(1, runner.run())
        assertEquals(TestGame.LINE_REPLAY_JP, runner.trace.single().jp)
        assertEquals(TestGame.CG_REPLAY, runner.trace.single().cg)
        assertTrue(engine.isEnded)
        assertTrue(entry.isUnlocked(engine.system))
        assertEquals(24, SceneReplayGallery.filter(null).size)
    }

    companion object {
        private val root: File by lazy { TestGame.build(createTempDirectory("galleries").toFile()) }
        private val assets by lazy { Wa2Assets(root) }

        @JvmStatic @AfterClass
        fun cleanUp() {
            assets.close()
            root.deleteRecursively()
        }
    }
}
