/*
 * Covers update check failures, a cancelled then restarted download, and feedback sent with an
 * attached image, through a Robolectric MainActivity and a ReleaseStandIn server. The server's
 * releaseStatus and rateLimitRemaining fields change its replies between checks, and each is set
 * back to null before the next case, so the cases in the first test depend on their order. The
 * feedback test registers a mail app in the shadow package manager before tapping, and the send is
 * then expected to go to that package.
 */
package com.syvotia.android.update

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import com.syvotia.android.MainActivity
import com.syvotia.android.Phone
import com.syvotia.android.ui.ConfigCategory
import com.syvotia.stubs.ReleaseStandIn
import com.syvotia.testing.packageArchive
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Update check errors, a cancelled and restarted download, and feedback with a picked image. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-420dpi")
class UpdateFlowsTest {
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

    @Test
    fun checkErrorsShowTheirMessagesAndACancelledDownloadStartsAgainAndCompletes() {
        val apk = packageArchive(activity.cacheDir, activity.packageName, "1.1.0", 2)
        server.publish("example-user/example-app", "v1.1.0", listOf(apk))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        vm.updateSettings { it.copy(customUpdateUrl = server.baseUrl) }
        val update = vm.update
        // Starts a check, waits until busy clears and returns whatever state it ended in, leaving
        // each caller to cast to the state it expects.
        fun check(): UpdateState {
            update.checkForUpdates()
            phone.waitUntil("the check") { !update.busy }
            return update.state
        }

        // A 500 reply to the release request; only the start of the message is fixed, so
        // startsWith is used.
        server.releaseStatus = 500
        val serverError = check() as UpdateState.Error
        assertTrue(serverError.message, serverError.message.startsWith("检查更新失败 HTTP 500"))
        server.releaseStatus = null
        // No requests remaining makes the check fail with the rate-limit message, matched in full
        // with its HTTP 403.
        server.rateLimitRemaining = 0
        val limited = check() as UpdateState.Error
        assertEquals("GitHub API 限流 rate limited，请稍后再试或设置代理地址 (HTTP 403)", limited.message)
        server.rateLimitRemaining = null
        // With both fields cleared the release is reported again; the cast fails the test if it is
        // not.
        check() as UpdateState.Available

        update.downloadUpdate()
        // One idle pass lets the download get going before it is cancelled; the state then falls
        // back to Available, not an error, so the second download can start and finish.
        shadowOf(Looper.getMainLooper()).idle()
        update.cancelDownload()
        assertTrue("${update.state}", update.state is UpdateState.Available)
        update.downloadUpdate()
        phone.waitUntil("the download") { !update.busy }
        val downloaded = update.state as? UpdateState.Downloaded ?: error("state ${update.state}")
        assertArrayEquals(apk.readBytes(), downloaded.apkFile.readBytes())
    }

    @Test
    fun feedbackWithAPickedImageCopiesItAndSendsItToAMailApp() {
        val mailApp = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(mailApp)
            addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
            addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") })
        }
        val picked = File(activity.filesDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        vm.openConfig(ConfigCategory.UPDATE)
        phone.tap("撰写反馈 Feedback")
        phone.enter("Email", "agent@example.org")
        phone.enter("Title", "Screen goes black")

        phone.tap("增加图片 Add Image")
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Hands the picked file's URI back as the GET_CONTENT result; frame() lets the dialog show
        // it before Send is tapped.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        phone.frame()
        phone.tap("发送反馈（含图片） Send")
        phone.waitUntil("the mail") { shadowOf(activity).peekNextStartedActivity() != null }

        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("org.example.mail", send.`package` ?: send.component?.packageName)
        // The read grant lets the receiving app open the shared URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The picked image is copied into cache/feedback; single() fails on zero or several
        // copies, and the stream URI ends with the copy's name.
        val copy = File(activity.cacheDir, "feedback").listFiles()!!.single()
        assertArrayEquals(picked.readBytes(), copy.readBytes())
        assertEquals(copy.name, stream.lastPathSegment)
    }
}
