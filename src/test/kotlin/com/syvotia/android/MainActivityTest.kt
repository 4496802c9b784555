/*
 * Robolectric tests that run MainActivity at a phone-sized configuration and drive its Compose UI
 * through the Phone helper, finding nodes by their label text. The first test runs without game
 * files: entries that need them are disabled, while the config and asset entries work, along with
 * the orientation switch and back navigation. The second test sets the test game as a custom
 * folder through the text field, then checks that the entries become enabled and that the first
 * one opens the game.
 */
package com.syvotia.android

import android.content.pm.ActivityInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.syvotia.android.data.OrientationMode
import com.syvotia.testing.TestGame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-420dpi")
class MainActivityTest {
    /**
     * setup() carries the activity through create, start and resume, so it is showing before each
     * test; tearDown takes it back down.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val phone = Phone(activity)
    /** The activity's view model (the store already holds it; the factory is not used). */
    private val vm = phone.vm

    /**
     * These are the entries that need game files; both tests check their enabled state.
     */
    private val gameEntries = listOf("序章 IC", "终章 CC", "读取进度 Load", "场景回想 Scene Replay", "CG 鉴赏 Gallery", "音乐鉴赏 BGM")

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun startsOnTheTitleWhereBackOrientationAndTheAlwaysOpenEntriesWork() {
        phone.waitUntil("the asset scan") { vm.candidates.isNotEmpty() }
        for (entry in gameEntries) assertFalse("$entry waits for game files", phone.isEnabled(entry))
        assertTrue(phone.isEnabled("设置 Config"))
        assertTrue(phone.isEnabled("资源文件夹 Assets"))

        phone.tap("资源文件夹 Assets")
        assertEquals(Screen.Assets, vm.screen)
        phone.back()
        assertEquals(Screen.Title, vm.screen)
        assertTrue(phone.nodes("序章 IC").isNotEmpty())

        phone.tap("横屏 Landscape")
        assertEquals(OrientationMode.LANDSCAPE, vm.settings.orientation)
        // Choosing landscape both stores the setting and sets the activity's requested orientation
        // to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)

        // Back on the title itself leaves the app.
        phone.back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theTestGameAsCustomPathEnablesTheGameAndStartOpensIt() {
        val game = TestGame.build(File(activity.filesDir, "game"))
        phone.tap("资源文件夹 Assets")
        // The text is set through the SetText semantics action of the first node that offers it.
        val field = phone.nodes { SemanticsActions.SetText in it.config }.first()
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(game.path))
        phone.tap("使用 Use")
        phone.waitUntil("the custom folder") { vm.assetRoot == game }
        phone.back()

        for (entry in gameEntries) assertTrue("$entry enabled", phone.isEnabled(entry))
        phone.tap("序章 IC")
        phone.waitUntil("the game screen") { vm.screen == Screen.Game }
        // No assertion follows, so this test only checks that the game screen opens and keeps
        // running for a while without throwing.
        phone.passTime(200)
    }
}
