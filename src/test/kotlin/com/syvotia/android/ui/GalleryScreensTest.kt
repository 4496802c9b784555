package com.syvotia.android.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.syvotia.android.MainActivity
import com.syvotia.android.Phone
import com.syvotia.android.Screen
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.SceneReplayGallery
import com.syvotia.testing.TestGame
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

/** The CG, BGM and scene replay galleries, opened from the title over the test game folder. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w914dp-h411dp-420dpi")
class GalleryScreensTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val phone = Phone(activity)
    private val vm = phone.vm
    private val width = activity.resources.displayMetrics.widthPixels.toFloat()
    private val height = activity.resources.displayMetrics.heightPixels.toFloat()

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /**
     * Saves [system] as the player's progress, points the app at the test game, taps [entry] on the
     * title and waits for the screen's Show All switch.
     */
    private fun open(entry: String, system: SystemData) {
        File(activity.filesDir, "system.json").writeText(system.toJson())
        val game = TestGame.build(File(activity.filesDir, "game"))
        vm.useCustomPath(game.path)
        phone.waitUntil("the game folder") { vm.assetRoot == game }
        phone.tap(entry)
        phone.waitUntil("$entry") { shows("解锁全部") }
    }

    private fun shows(text: String) = phone.nodes(text).isNotEmpty()

    private fun imageShown(description: String) = phone.nodes { node ->
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { description in it }
    }.isNotEmpty()

    /** A tap at [x] of the width that is not the first of a double tap. */
    private fun tapAt(x: Float) {
        phone.tap(width * x, height / 2)
        phone.passTime(400)
    }

    private fun swipe(fromX: Float, toX: Float) {
        val scene = activity.scene!!
        phone.frame()
        scene.sendPointerEvent(PointerEventType.Press, Offset(width * fromX, height / 2))
        for (i in 1..10) scene.sendPointerEvent(PointerEventType.Move, Offset(width * (fromX + (toX - fromX) * i / 10), height / 2))
        scene.sendPointerEvent(PointerEventType.Release, Offset(width * toX, height / 2))
        phone.passTime(100)
    }

    @Test
    fun cgGridShowsCoversLocksUnlessShowAllAndFiltersByCategory() {
        open("CG 鉴赏 Gallery", SystemData().apply { cgFlags += "v100011" })
        phone.waitUntil("the unlocked cover") { imageShown("v10001") }
        assertTrue(shows("共 3 组 (1 已解锁 Unlocked)"))
        assertEquals(2, phone.nodes("LOCKED").size)

        phone.tap("解锁全部")
        assertTrue(vm.settings.galleryShowAll)
        phone.waitUntil("every cover") { imageShown("v10170") && imageShown("v20001") }
        assertEquals(0, phone.nodes("LOCKED").size)

        phone.tap("CC 终章·Coda")
        assertTrue(shows("v20001"))
        assertTrue(!shows("v10001") && !shows("v10170"))
    }

    @Test
    fun cgViewerStepsVariationsThenGroupsAndClosesBeforeBackLeaves() {
        open("CG 鉴赏 Gallery", SystemData().apply { cgFlags += "v100011" })
        phone.tap("解锁全部")
        phone.tap("v10001")
        phone.waitUntil("the full image") { imageShown("v100011") }
        assertTrue(shows("v100011 · 1/2") && shows("(1/3)"))

        swipe(0.7f, 0.3f)
        assertTrue(shows("v100012 · 2/2") && shows("(1/3)"))
        tapAt(0.9f)
        assertTrue(shows("v101700 · 1/1") && shows("(2/3)"))
        tapAt(0.1f)
        assertTrue(shows("v100012 · 2/2"))
        phone.tap("◀")
        phone.tap("◀")
        assertTrue(shows("v200011 · 1/1") && shows("(3/3)"))

        // The grid's close button also shows ✕; the viewer's is drawn last, on top.
        phone.nodes("✕").last().boundsInRoot.center.let { phone.tap(it.x, it.y) }
        assertTrue(!shows("(3/3)") && vm.screen == Screen.Gallery)
        phone.tap("v10170")
        phone.waitUntil("the viewer") { shows("(2/3)") }
        phone.back()
        assertTrue(!shows("(2/3)") && vm.screen == Screen.Gallery)
        phone.back()
        assertEquals(Screen.Title, vm.screen)
    }

    /** The test game's Ogg pages are told apart by their payload, "test-audio-<n>". */
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>().also { list ->
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> list += shadow }
        DataSource.setFileDescriptorTransform { fd, offset ->
            val head = ByteBuffer.allocate(48)
            FileInputStream(fd).channel.read(head, offset)
            Regex("test-audio-\\d").find(String(head.array(), Charsets.ISO_8859_1))?.value ?: "?"
        }
    }

    private fun player(audio: Int) = players.lastOrNull { it.dataSource == DataSource.toDataSource("test-audio-$audio") }

    private fun waitForState(audio: Int, state: State) =
        phone.waitUntil("test-audio-$audio $state") { player(audio)?.state == state }

    @Test
    fun bgmListShowsUnlockedTracksByPageAndMissingFiles() {
        open("音乐鉴赏 BGM", SystemData().apply { bgmFlags += 1 })
        assertTrue(shows("已解锁 1 / 63 曲  ·  当前列表 63 曲"))
        assertTrue(shows("#02 冬の街路樹") && shows("未解锁 / Locked"))
        // Only track 1 (slot 2) has an intro part, BGM_001_A.
        phone.waitUntil("the intro-loop mark") {
            phone.nodes("L 前奏循环").singleOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.any { it.text == "#02 冬の街路樹" } == true
        }

        phone.tap("Page 2 · CC/Coda (32)")
        assertTrue(shows("当前列表 32 曲") && !shows("#02 冬の街路樹"))
        phone.tap("全部 All (63)")
        phone.tap("解锁全部")
        assertTrue(!shows("未解锁 / Locked") && shows("文件缺失 BGM_002.OGG"))
    }

    @Test
    fun bgmTrackPlaysIntroThenLoopAndTransportFollows() {
        open("音乐鉴赏 BGM", SystemData().apply { bgmFlags += 1; bgmFlags += 4 })
        phone.tap("#02 冬の街路樹")
        waitForState(1, State.STARTED)
        assertEquals(State.PREPARED, player(2)!!.state)
        assertTrue(shows("正在播放 Now Playing · 冬の街路樹"))

        phone.tap("⏸ 暂停 Pause")
        waitForState(1, State.PAUSED)
        assertTrue(shows("已暂停 Paused · 冬の街路樹"))
        phone.tap("▶ 继续 Resume")
        waitForState(1, State.STARTED)

        phone.tap("⏮ 上一曲")
        waitForState(4, State.STARTED)
        assertTrue(shows("正在播放 Now Playing · 届かない恋 (introductory chapter Opening Theme)"))
        phone.tap("⏭ 下一曲")
        phone.waitUntil("the second track again") { players.count { it.dataSource == DataSource.toDataSource("test-audio-1") } == 2 }
        phone.tap("⏹ 停止 Stop")
        phone.waitUntil("the stop") { players.none { it.state == State.STARTED } }
        assertTrue(shows("准备播放 Ready · 冬の街路樹"))
    }

    @Test
    fun bgmPlaybackPausesWithTheActivityAndEndsWithTheScreen() {
        open("音乐鉴赏 BGM", SystemData().apply { bgmFlags += 4 })
        phone.tap("#01 届かない恋")
        waitForState(4, State.STARTED)
        controller.pause()
        waitForState(4, State.PAUSED)
        controller.resume()
        waitForState(4, State.STARTED)
        phone.back()
        assertEquals(Screen.Title, vm.screen)
        waitForState(4, State.END)
    }

    private val replayTitle = SceneReplayGallery.bySlot(TestGame.REPLAY_SLOT)!!.titleCn

    @Test
    fun replayListShowsUnlockedScenesWithThumbnailsByCategory() {
        open("场景回想 Scene Replay", SystemData().apply { gflags[TestGame.REPLAY_GFLAG] = 1 })
        phone.waitUntil("the thumbnail") { imageShown(replayTitle) }
        assertTrue(shows("已解锁 1 / 24 幕  ·  当前分类 24 幕"))
        assertTrue(shows("LOCKED"))

        phone.tap("CC 终章 (13)")
        assertTrue(shows("当前分类 13 幕") && !imageShown(replayTitle) && shows("LOCKED"))
        phone.tap("解锁全部")
        assertTrue(!shows("LOCKED") && shows(SceneReplayGallery.bySlot(2)!!.titleCn))
    }

    @Test
    fun replayPlaysTheSceneAndItsEndReturnsToTheReplayScreen() {
        open("场景回想 Scene Replay", SystemData().apply { gflags[TestGame.REPLAY_GFLAG] = 1 })
        phone.tap(replayTitle)
        phone.waitUntil("the replay") { vm.screen == Screen.Game }
        assertTrue(vm.session!!.inReplayMode)
        phone.waitUntil("the scene's end") {
            phone.tap(width / 2, height / 2)
            vm.screen == Screen.SceneReplay
        }
        assertEquals(listOf(Screen.Title, Screen.SceneReplay), vm.backStack.toList())
    }
}
