/*
 * Drives the title's update pill and dialog, then the feedback dialog, in a Robolectric
 * MainActivity whose update URL is pointed at a ReleaseStandIn server. Each test taps labelled
 * nodes through Phone, waits for the update state to settle before asserting on dialog text, and
 * reads the intents the activity started from Robolectric's shadow.
 */
package com.syvotia.android.ui

import android.content.Intent
import com.syvotia.android.MainActivity
import com.syvotia.android.Phone
import com.syvotia.android.Screen
import com.syvotia.android.update.UpdateState
import com.syvotia.stubs.ReleaseStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The title's update pill and dialog against the release stand-in, and the feedback e-mail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-420dpi")
class UpdateDialogTest {
    private val server = ReleaseStandIn()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val phone = Phone(activity)
    private val vm = phone.vm

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.close()
    }

    private fun shows(text: String) = phone.nodes(text).isNotEmpty()

    @Test
    fun thePillChecksAndTheDialogShowsTheNewerReleaseAndOpensItsPage() {
        // 3 × 1024 × 1024 = 3,145,728 bytes, which the dialog is expected to show as "3.0 MB".
        val apk = File(activity.cacheDir, "syvotia-1.1.0-release.apk").apply { writeBytes(ByteArray(3 * 1024 * 1024)) }
        server.publish("example-user/example-app", "v1.1.0", listOf(apk))
        vm.updateSettings { it.copy(customUpdateUrl = server.baseUrl) }

        phone.tap("检查更新 Update")
        // The dialog opens as soon as the pill is tapped, before the check finishes, so its text
        // is only asserted once the state is Available.
        assertTrue(vm.update.dialogOpen)
        phone.waitUntil("the check") { vm.update.state is UpdateState.Available }
        assertTrue(shows("发现新版本 New version: v1.1.0"))
        assertTrue(shows("syvotia-1.1.0-release.apk · 3.0 MB"))
        assertTrue("the pill follows", shows("发现新版本 v1.1.0 · 点击下载"))

        phone.tap("浏览器下载 Open in browser")
        // nextStartedActivity takes the intent off the shadow's queue, so each started intent can
        // be read only once.
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://github.com/example-user/example-app/releases/tag/v1.1.0", page.dataString)

        // Back closes the dialog and stays on the title.
        phone.back()
        assertFalse(vm.update.dialogOpen)
        assertEquals(Screen.Title, vm.screen)
        // isFinishing stays false because back was taken by the dialog rather than by the
        // activity.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun feedbackRefusesABadAddressKeepsAGoodOneAndSendsByMailto() {
        vm.openConfig(ConfigCategory.UPDATE)
        phone.tap("撰写反馈 Feedback")
        // The invalid address only shows the error; the valid one entered next is the value
        // asserted in the settings.
        phone.enter("Email", "not-an-address")
        assertTrue(shows("✗ 邮箱格式无效 Invalid email address"))
        phone.enter("Email", "agent@example.org")
        assertEquals("agent@example.org", vm.settings.agentFeedbackEmail)
        phone.enter("Title", "Crash on load")
        phone.enter("Feedback", "The game stops after loading slot 3.")
        // Back keeps the dialog and its draft.
        phone.back()
        assertEquals(Screen.Config, vm.screen)

        phone.tap("发送反馈给 Agent")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        val uri = mail.dataString!!
        // The URI is passed as the assertion message so a failure prints it; the spaces in the
        // title are expected as %20.
        assertTrue(uri, uri.startsWith("mailto:agent@example.org?subject="))
        assertTrue(uri, "Crash%20on%20load" in uri)
    }
}
