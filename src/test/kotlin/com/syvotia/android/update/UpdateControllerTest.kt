package com.syvotia.android.update

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.syvotia.android.AppViewModel
import com.syvotia.stubs.ReleaseStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The in-app update against the release stand-in, reached through the customUpdateUrl setting. */
@RunWith(RobolectricTestRunner::class)
class UpdateControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = ReleaseStandIn()
    private val store = ViewModelStore()
    private val repo = "example-user/example-app"

    @After
    fun tearDown() {
        store.clear()
        server.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /** A package archive of this app at [versionName]/[versionCode], packaged by aapt as the build does. */
    private fun apk(versionName: String, versionCode: Int): File {
        val dir = File(app.cacheDir, "apk-$versionCode").apply { mkdirs() }
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${app.packageName}"
              |  android:versionCode="$versionCode" android:versionName="$versionName"><application/></manifest>""".trimMargin(),
        )
        val out = File(dir, "syvotia-$versionName-release.apk")
        val p = ProcessBuilder(
            "aapt", "package", "-f", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path,
        ).redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { log }
        return out
    }

    private fun viewModel(): AppViewModel {
        val vm = ViewModelProvider.create(store, viewModelFactory { initializer { AppViewModel(app) } })[AppViewModel::class]
        vm.updateSettings { it.copy(customUpdateUrl = server.baseUrl) }
        return vm
    }

    @Test
    fun aNewerReleaseIsFoundDownloadedAndHandedToTheInstaller() {
        val apk = apk("1.1.0", 2)
        server.publish(repo, "v1.1.0", listOf(apk))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val update = viewModel().update
        assertEquals("1.0.0", update.currentVersion)

        update.checkForUpdates()
        waitUntil("check") { !update.busy }
        val available = update.state as UpdateState.Available
        assertEquals("1.1.0", available.latest.version)

        update.downloadUpdate()
        waitUntil("download") { !update.busy }
        val downloaded = update.state as? UpdateState.Downloaded ?: error("state ${update.state}")
        assertArrayEquals(apk.readBytes(), downloaded.apkFile.readBytes())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(server.requests.any { it.startsWith("GET /https://github.com/$repo/releases/download/v1.1.0/") })
    }

    @Test
    fun anOlderReleaseIsUpToDate() {
        server.publish(repo, "v0.9.0", listOf(apk("0.9.0", 1)))
        val update = viewModel().update
        update.checkForUpdates()
        waitUntil("check") { !update.busy }
        assertEquals("0.9.0", (update.state as UpdateState.UpToDate).latest.version)
    }
}
