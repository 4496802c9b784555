package com.syvotia.android.ui

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.syvotia.android.MainActivity
import com.syvotia.android.Phone
import com.syvotia.android.Screen
import com.syvotia.android.game.Overlay
import com.syvotia.testing.TestGame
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

/** The save/load panel in game over the test game folder: overwrite, lock and delete go through their rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-420dpi")
class SaveLoadPanelTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val phone = Phone(activity)
    private val vm = phone.vm

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun shows(text: String) = phone.nodes(text).isNotEmpty()

    /** The button showing exactly [text] inside the card of [slotLabel]. */
    private fun cardButton(slotLabel: String, text: String): SemanticsNode {
        fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        val card = phone.node(slotLabel)
        return card.children.first { text in texts(it) }
    }

    private fun tap(node: SemanticsNode) = node.boundsInRoot.center.let { phone.tap(it.x, it.y) }

    @Test
    fun savingAsksBeforeOverwritingALockedSlotRefusesAndLoadingDeletesAfterConfirm() {
        val game = TestGame.build(File(activity.filesDir, "game"))
        vm.useCustomPath(game.path)
        phone.waitUntil("the game folder") { vm.assetRoot == game }
        phone.tap("序章 IC")
        phone.waitUntil("the game screen") { vm.screen == Screen.Game }
        val session = vm.session!!
        session.overlay = Overlay.SAVE

        // An empty slot is saved at once and marked.
        phone.tap("No.01")
        phone.waitUntil("the save") { vm.saves.exists(1) }
        phone.waitUntil("the saved mark") { shows("刚刚保存 Saved") }
        // The slots' metadata reloads after the mark: only a saved card has a lock button.
        phone.waitUntil("the saved card") { runCatching { cardButton("No.01", "🔓") }.isSuccess }
        val saved = vm.saves.file(1).readText()

        // An occupied one asks first; cancelling keeps the save.
        phone.tap("No.01")
        phone.tap("取消 Cancel")
        assertEquals(saved, vm.saves.file(1).readText())
        Thread.sleep(5)
        phone.tap("No.01")
        phone.tap("覆盖 Overwrite")
        phone.waitUntil("the overwrite") { vm.saves.file(1).readText() != saved }

        // A locked slot can't be picked for saving.
        tap(cardButton("No.01", "🔓"))
        assertTrue(vm.saves.isLocked(1))
        phone.waitUntil("the locked card") { !phone.isEnabled("No.01") }
        phone.tap("No.01")
        assertFalse(shows("覆盖 Overwrite"))

        // Loading: an empty slot can't be picked, a locked one has no delete, an unlocked one is
        // deleted after the confirm.
        session.overlay = Overlay.LOAD
        phone.waitUntil("the load panel") { shows("读取进度 Load") }
        assertFalse(phone.isEnabled("No.02"))
        phone.tap("No.02")
        assertEquals(Overlay.LOAD, session.overlay)
        assertTrue(phone.node("No.01").children.none { "🗑" in (it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text }) })
        tap(cardButton("No.01", "🔒"))
        phone.waitUntil("the unlocked card") { !vm.saves.isLocked(1) && phone.node("No.01").children.size > 1 }
        tap(cardButton("No.01", "🗑"))
        assertTrue(vm.saves.exists(1))
        phone.tap("删除 Delete")
        phone.waitUntil("the delete") { !vm.saves.exists(1) }
    }
}
