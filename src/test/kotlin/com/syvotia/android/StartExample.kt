package com.syvotia.android

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import com.syvotia.android.data.AssetLocator
import com.syvotia.android.data.SettingsStore
import com.syvotia.android.ui.FolderDocumentsProvider
import com.syvotia.core.ai.AiPackEndpointConfig
import com.syvotia.core.ai.OfflineAiPack
import com.syvotia.core.update.UpdateEndpointConfig
import com.syvotia.stubs.GeminiStandIn
import com.syvotia.stubs.ReleaseStandIn
import com.syvotia.testing.TestGame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.Closeable
import java.io.File

/**
 * The start example (README): MainActivity on a phone under Robolectric, doing the phone's part
 * from the step list in -Dsteps, separated by ';':
 *
 *     tap X,Y | swipe X1,Y1 X2,Y2 | type TEXT | pick PATH | back | wait MS | shot NAME
 *
 * A PNG of the screen goes to target/start/ at the start and after each step
 * (NN-<step>.png; "shot NAME" only names one). -Dgame=DIR first copies the game folder DIR into
 * the app's import folder, as `adb push` would; -Dgame=test puts the test game folder there.
 * -Dscreen gives the screen as Robolectric qualifiers (default: a 1080×2400, 420 dpi phone).
 *
 * Each intent the app starts for another app is printed (a hand-off). "pick PATH" answers the
 * last picker request (folder or file) with PATH through a documents provider over this
 * machine's files. The unknown-apps settings page allows installs and returns to the app.
 * Outside servers: -Dgemini=PORT starts the Gemini stand-in on 127.0.0.1:PORT; -Drelease=TAG:FILE
 * publishes FILE as the app's latest release TAG and -Dpack=FILE as the offline AI pack, on one
 * release stand-in whose address goes into settings.json (customUpdateUrl) before the start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = ArrayList<Closeable>()

    @Test
    fun run() {
        RuntimeEnvironment.setQualifiers(System.getProperty("screen") ?: "w411dp-h914dp-420dpi")
        val game = System.getProperty("game").orEmpty()
        if (game.isNotBlank()) {
            val dir = AssetLocator.importDir(app)
            if (game == "test") TestGame.build(dir) else File(game).copyRecursively(dir, overwrite = true)
        }
        val out = File(System.getProperty("out") ?: "target/start")
        out.mkdirs()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        try {
            startServers()
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            val phone = Phone(activity)
            val documents = FolderDocumentsProvider.register(DOCUMENTS)
            var picker: Intent? = null
            fun handOffs() {
                while (true) {
                    val intent = shadowOf(app).nextStartedActivity ?: return
                    println("  hand-off: ${describe(intent)}")
                    when (intent.action) {
                        Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT -> picker = intent
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> {
                            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                            println("  settings: installs from this app allowed; back to the app")
                            controller.pause().resume()
                        }
                    }
                }
            }
            phone.passTime(500)
            phone.shot(File(out, "00-start.png"))
            handOffs()
            steps.forEachIndexed { index, step ->
                val verb = step.substringBefore(' ')
                val argument = step.substringAfter(' ', "").trim()
                var name = verb
                fun point(text: String) = text.split(',').map { it.trim().toFloat() }.let { (x, y) -> Offset(x, y) }
                when (verb) {
                    "tap" -> point(argument).let { phone.tap(it.x, it.y) }
                    "swipe" -> argument.split(Regex("\\s+")).let { (from, to) -> phone.swipe(point(from), point(to)) }
                    "type" -> phone.type(argument)
                    "pick" -> {
                        val request = checkNotNull(picker) { "\"$step\": the app asked for no pick" }
                        picker = null
                        val file = File(argument).absoluteFile
                        val uri = if (request.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
                            documents.root = file
                            DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "root")
                        } else {
                            documents.root = file.parentFile
                            DocumentsContract.buildDocumentUri(DOCUMENTS, "root/${file.name}")
                        }
                        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
                    }
                    "back" -> phone.back()
                    "wait" -> phone.passTime(argument.toLong())
                    "shot" -> name = argument
                    else -> error("unknown step \"$step\" (tap X,Y | swipe X1,Y1 X2,Y2 | type TEXT | pick PATH | back | wait MS | shot NAME)")
                }
                val png = File(out, "%02d-%s.png".format(index + 1, name))
                phone.shot(png)
                println("step ${index + 1} \"$step\" -> $png")
                handOffs()
            }
            controller.pause().stop().destroy()
        } finally {
            servers.forEach { it.close() }
        }
    }

    /** The stand-ins -Dgemini, -Drelease and -Dpack ask for; the release one goes into settings.json. */
    private fun startServers() {
        System.getProperty("gemini")?.let { port ->
            val gemini = GeminiStandIn(port.toInt()).also { servers += it }
            println("Gemini stand-in: ${gemini.baseUrl} (the AI tab's custom base URL)")
        }
        val release = System.getProperty("release")
        val pack = System.getProperty("pack")
        if (release == null && pack == null) return
        val server = ReleaseStandIn().also { servers += it }
        val base = server.baseUrl
        if (release != null) {
            val repo = UpdateEndpointConfig.DEFAULT_RELEASE_API_URL.substringAfter("/repos/").substringBefore("/releases")
            val tag = release.substringBefore(':')
            val file = File(release.substringAfter(':')).absoluteFile
            server.publish(repo, tag, listOf(file))
            println("app release $tag: ${base}repos/$repo/releases/latest, ${base}$repo/releases/download/$tag/${file.name}")
        }
        if (pack != null) {
            // The app asks for the pack under its asset name.
            val file = File(app.cacheDir, "release/${OfflineAiPack.FILE_NAME}")
            File(pack).copyTo(file, overwrite = true)
            val repo = AiPackEndpointConfig.OWNER_REPO
            val tag = AiPackEndpointConfig.TAG
            server.publish(repo, tag, listOf(file))
            println("offline AI pack: ${base}repos/$repo/releases/tags/$tag, ${base}$repo/releases/download/$tag/${file.name}")
        }
        val settings = SettingsStore(File(app.filesDir, "settings.json"))
        settings.save(settings.load().copy(customUpdateUrl = base))
        println("settings.json: customUpdateUrl = $base")
    }

    /** An intent as the phone hands it on, on one line: action, data, type and extras (an intent inside, likewise). */
    private fun describe(intent: Intent): String = buildString {
        append("action=").append(intent.action)
        intent.data?.let { append(" data=").append(it) }
        intent.type?.let { append(" type=").append(it) }
        val extras = intent.extras ?: return@buildString
        for (key in extras.keySet().sorted()) {
            @Suppress("DEPRECATION")
            val value = extras.get(key)
            append(' ').append(key).append('=').append(
                when (value) {
                    is Intent -> "{${describe(value)}}"
                    is Array<*> -> value.contentToString()
                    else -> value.toString().replace("\n", "\\n")
                },
            )
        }
    }

    private companion object {
        const val DOCUMENTS = "com.syvotia.example.documents"
    }
}
