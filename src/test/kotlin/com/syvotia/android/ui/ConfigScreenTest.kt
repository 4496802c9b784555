package com.syvotia.android.ui

import com.syvotia.android.MainActivity
import com.syvotia.android.Phone
import com.syvotia.android.Screen
import com.syvotia.android.data.WindowMode
import com.syvotia.core.text.TextScale
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The config screen from the title: its tabs, and a change saved to settings.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-420dpi")
class ConfigScreenTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val phone = Phone(activity)
    private val vm = phone.vm

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun shows(text: String) = phone.nodes(text).isNotEmpty()

    @Test
    fun tabsSwitchTheSectionsAndChangesAreSavedAndClosingReturns() {
        phone.tap("设置 Config")
        assertEquals(Screen.Config, vm.screen)
        assertTrue(shows("文字速度 Text speed") && shows("音乐 BGM"))

        phone.tap("音频 Audio")
        assertTrue(shows("音乐 BGM"))
        assertFalse(shows("文字速度 Text speed"))
        // The tapped tab scrolls into view; a touch on the row while it scrolls only stops it.
        phone.passTime(500)

        phone.tap("文字与显示 Text & Display")
        assertFalse(shows("音乐 BGM"))
        phone.click("NOVEL 全屏")
        assertEquals(WindowMode.NOVEL, vm.settings.windowMode)
        phone.click("+")
        assertEquals(TextScale.step(100, true), vm.settings.textScale)
        val saved = File(activity.filesDir, "settings.json")
        phone.waitUntil("the saved settings") { saved.isFile && "NOVEL" in saved.readText() }

        phone.tap("✕")
        assertEquals(Screen.Title, vm.screen)
        vm.openConfig(ConfigCategory.UPDATE)
        phone.frame()
        assertTrue(shows("版本与更新 App Update"))
        assertFalse(shows("文字速度 Text speed"))
    }
}
