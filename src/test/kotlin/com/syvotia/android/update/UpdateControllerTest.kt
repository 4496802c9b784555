/*
 * Exercises the update controller without an activity: AppViewModel is built in a bare
 * ViewModelStore and its customUpdateUrl setting sends checks and downloads to a ReleaseStandIn
 * server. Each step calls the controller, then spins the main looper until busy clears, and only
 * after that casts the state it expects.
 */
package com.syvotia.android.update

import android.app.Application
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.syvotia.android.AppViewModel
import com.syvotia.stubs.ReleaseStandIn
import com.syvotia.testing.packageArchive
import com.syvotia.testing.waitOnMainLooper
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

    private fun viewModel(): AppViewModel {
        // The factory builds AppViewModel over the Robolectric application; clearing store in
        // tearDown clears it.
        val vm = ViewModelProvider.create(store, viewModelFactory { initializer { AppViewModel(app) } })[AppViewModel::class]
        vm.updateSettings { it.copy(customUpdateUrl = server.baseUrl) }
        return vm
    }

    @Test
    fun aNewerReleaseIsFoundDownloadedAndHandedToTheInstaller() {
        // The archive carries the app's own package name at 1.1.0, which should compare as newer
        // than the 1.0.0 reported as current below.
        val apk = packageArchive(app.cacheDir, app.packageName, "1.1.0", 2)
        server.publish(repo, "v1.1.0", listOf(apk))
        // The install grant is set before the download, which is expected to end with an installer
        // intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val update = viewModel().update
        assertEquals("1.0.0", update.currentVersion)

        update.checkForUpdates()
        waitOnMainLooper("check", 20_000) { !update.busy }
        val available = update.state as UpdateState.Available
        assertEquals("1.1.0", available.latest.version)

        update.downloadUpdate()
        waitOnMainLooper("download", 20_000) { !update.busy }
        // as? with error() reports the actual state on failure instead of a bare cast exception.
        val downloaded = update.state as? UpdateState.Downloaded ?: error("state ${update.state}")
        assertArrayEquals(apk.readBytes(), downloaded.apkFile.readBytes())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The request log shows the release's download URL was requested as a path under the
        // server's base URL.
        assertTrue(server.requests.any { it.startsWith("GET /https://github.com/$repo/releases/download/v1.1.0/") })
    }

    @Test
    fun anOlderReleaseIsUpToDate() {
        server.publish(repo, "v0.9.0", listOf(packageArchive(app.cacheDir, app.packageName, "0.9.0", 1)))
        val update = viewModel().update
        update.checkForUpdates()
        waitOnMainLooper("check", 20_000) { !update.busy }
        // Even for an older tag the UpToDate state carries the latest release it found.
        assertEquals("0.9.0", (update.state as UpdateState.UpToDate).latest.version)
    }
}
