package com.syvotia.android.ui

import androidx.compose.ui.semantics.SemanticsActions
import com.syvotia.android.MainActivity
import com.syvotia.android.Phone
import com.syvotia.android.Screen
import com.syvotia.android.data.WindowMode
import com.syvotia.android.game.Overlay
import com.syvotia.testing.TestGame
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.skia.Bitmap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The CONFIG overlay in game: the BGM volume reaches the running players, NOVEL shows at once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-420dpi")
class ConfigPanelInGameTest {
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>().also { players ->
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val phone = Phone(activity)
    private val vm = phone.vm

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun pixels(): IntArray {
        val bitmap = Bitmap.makeFromImage(phone.frame())
        return IntArray(bitmap.width * bitmap.height) { bitmap.getColor(it % bitmap.width, it / bitmap.width) }
    }

    @Test
    fun bgmVolumeAppliesLiveAndNovelShowsAtOnceInTheMessageWindow() {
        val game = TestGame.build(File(activity.filesDir, "game"))
        vm.useCustomPath(game.path)
        phone.waitUntil("the game folder") { vm.assetRoot == game }
        phone.tap("序章 IC")
        phone.waitUntil("the game screen") { vm.screen == Screen.Game }
        val s = vm.session!!
        phone.waitUntil("the first line and its music") { s.line != null && s.revealDone && players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        val adv = pixels()
        // The frames of the ADV window alone differ by little (the waiting mark).
        phone.passTime(500)
        val still = pixels().let { again -> adv.indices.count { adv[it] != again[it] } }

        s.overlay = Overlay.CONFIG
        phone.frame()
        phone.tap("音频 Audio")
        val bgm = phone.nodes { SemanticsActions.SetProgress in it.config }.first()
        bgm.config[SemanticsActions.SetProgress].action!!.invoke(30f)
        assertEquals(30, vm.settings.bgmVolume)
        phone.waitUntil("the live BGM volume") { players.filter { it.state == ShadowMediaPlayer.State.STARTED }.any { it.leftVolume == 0.3f } }
        // The tapped tab scrolls into view; a touch on the row while it scrolls only stops it.
        phone.passTime(500)

        phone.tap("文字与显示 Text & Display")
        phone.click("NOVEL 全屏")
        assertEquals(WindowMode.NOVEL, vm.settings.windowMode)
        phone.tap("✕")
        assertEquals(Overlay.NONE, s.overlay)
        val novel = pixels()
        val changed = adv.indices.count { adv[it] != novel[it] }
        // The novel page drops the ADV name plate and rule at once.
        assertTrue("$changed changed, $still still", still < adv.size / 500 && changed > adv.size / 500)
    }
}
