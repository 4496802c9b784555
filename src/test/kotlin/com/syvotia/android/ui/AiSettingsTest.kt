package com.syvotia.android.ui

import androidx.compose.ui.semantics.SemanticsActions
import com.syvotia.android.MainActivity
import com.syvotia.android.Phone
import com.syvotia.stubs.GeminiStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The config AI tab: the key and custom base URL typed in are saved, and Test connection reaches the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-420dpi")
class AiSettingsTest {
    private val server = GeminiStandIn()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val phone = Phone(activity)
    private val vm = phone.vm

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.close()
    }

    /** Focuses the field labelled [label] (it may lie below the fold) and types [text] into it. */
    private fun type(label: String, text: String) {
        phone.field(label).config[SemanticsActions.RequestFocus].action!!.invoke()
        phone.type(text)
    }

    @Test
    fun typedKeyAndBaseUrlAreSavedAndTestConnectionSucceeds() {
        phone.tap("设置 Config")
        phone.tap(ConfigCategory.AI.label)
        type("API Key", "test-key")
        type("自定义服务器地址 Custom base URL / 代理", server.baseUrl)
        assertEquals("test-key", vm.settings.ai.geminiApiKey)
        assertEquals(server.baseUrl, vm.settings.ai.customBaseUrl)
        val saved = File(activity.filesDir, "settings.json")
        phone.waitUntil("the saved settings") { saved.isFile && server.baseUrl in saved.readText() && "test-key" in saved.readText() }

        phone.click("测试连接 Test")
        phone.waitUntil("the test result") { vm.ai.testResult != null }
        assertTrue(vm.ai.testResult.toString(), vm.ai.testResult!!.ok)
        assertTrue(phone.nodes("✓ ").isNotEmpty())
        assertEquals(1, server.requests.size)
    }
}
