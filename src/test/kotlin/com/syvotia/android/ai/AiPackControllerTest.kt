package com.syvotia.android.ai

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.syvotia.android.AppViewModel
import com.syvotia.core.ai.AiPackEndpointConfig
import com.syvotia.core.ai.AiPackMeta
import com.syvotia.core.ai.AiSampleExplanation
import com.syvotia.core.ai.OfflineAiPack
import com.syvotia.core.ai.OfflineAiPackWriter
import com.syvotia.core.ai.PackEntry
import com.syvotia.stubs.ReleaseStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The offline AI pack from the release stand-in, reached through the customUpdateUrl setting. */
@RunWith(RobolectricTestRunner::class)
class AiPackControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = ReleaseStandIn()
    private val store = ViewModelStore()

    @After
    fun tearDown() {
        store.clear()
        server.close()
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    @Test
    fun downloadInstallsThePackAndDeleteRemovesIt() {
        val sample = AiSampleExplanation.request()
        val pack = File(app.cacheDir, "release/${OfflineAiPack.FILE_NAME}").apply { parentFile!!.mkdirs() }
        OfflineAiPackWriter.write(
            pack,
            AiPackMeta("v1", "wa2-pack-v1", "gemini-flash", 1_700_000_000_000, 1, 1, 1),
            listOf(PackEntry.fromExplanation(AiSampleExplanation.build(), sample, OfflineAiPack.noteScopeHash(AiSampleExplanation.OFFICIAL_CN))),
            listOf(OfflineAiPackWriter.TokenRef("1001", 5, 0)),
        )
        server.publish(AiPackEndpointConfig.OWNER_REPO, AiPackEndpointConfig.TAG, listOf(pack))
        val vm = ViewModelProvider.create(store, viewModelFactory { initializer { AppViewModel(app) } })[AppViewModel::class]
        vm.updateSettings { it.copy(customUpdateUrl = server.baseUrl) }
        val packs = vm.ai.packs

        packs.download()
        waitUntil("download") { !packs.busy }
        val installed = packs.state as? AiPackState.Installed ?: error("state ${packs.state}")
        assertEquals(1, installed.stats.entryCount)
        assertEquals(pack.length(), installed.path.length())
        assertTrue(vm.ai.offlinePackCovers("1001", 5, sample.sentence))

        // Same digest as installed: no update offered, and the card may say "up to date".
        packs.checkUpdate()
        waitUntil("check") { !packs.busy }
        val checked = packs.state as AiPackState.Installed
        assertNull(checked.updateInfo)
        assertTrue(checked.checked)

        packs.delete()
        waitUntil("delete") { !installed.path.exists() }
        assertEquals(AiPackState.NotInstalled, packs.state)
        assertFalse(vm.ai.offlinePackCovers("1001", 5, sample.sentence))
    }
}
