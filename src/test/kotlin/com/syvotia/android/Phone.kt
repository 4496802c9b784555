package com.syvotia.android

import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.awt.event.KeyEvent as AwtKeyEvent

/**
 * The phone's part, for the tests and the start example: frames of the activity's composition at
 * the main looper's clock, a finger's taps and swipes, typed text and back presses.
 */
class Phone(private val activity: ComponentActivity) {
    private val looper = shadowOf(Looper.getMainLooper())
    private val scene: ImageComposeScene get() = checkNotNull(activity.scene) { "setContent was not called" }

    /** The [AppViewModel] that MainActivity created. */
    val vm: AppViewModel by lazy {
        ViewModelProvider.create(activity, viewModelFactory { initializer<AppViewModel> { error("created by MainActivity") } })[AppViewModel::class]
    }

    /** Runs what is due on the main looper, then renders a frame at its clock. */
    fun frame(): Image {
        looper.idle()
        return scene.render(SystemClock.uptimeMillis() * 1_000_000L).also { looper.idle() }
    }

    /** A finger going down and up at one spot, with no move between. */
    fun tap(x: Float, y: Float) {
        frame()
        val at = Offset(x, y)
        touch(PointerEventType.Press, at)
        touch(PointerEventType.Release, at)
        frame()
    }

    /** A finger's drag from [from] to [to]: down, a move each frame for [ms], up. */
    fun swipe(from: Offset, to: Offset, ms: Long = 300) {
        frame()
        touch(PointerEventType.Press, from)
        val frames = (ms / 16).coerceAtLeast(1)
        for (i in 1..frames) {
            passTime(16)
            touch(PointerEventType.Move, lerp(from, to, i.toFloat() / frames))
        }
        touch(PointerEventType.Release, to)
        frame()
    }

    private fun touch(event: PointerEventType, at: Offset) = scene.sendPointerEvent(event, at, type = PointerType.Touch)

    /** Taps the middle of the first node showing [text]. */
    fun tap(text: String) {
        val center = node(text).boundsInRoot.center
        tap(center.x, center.y)
    }

    /** Types [text] into the focused field, one key stroke a character. */
    @OptIn(InternalComposeUiApi::class)
    fun type(text: String) {
        val source = java.awt.Canvas()
        for (c in text) {
            val awt = AwtKeyEvent(source, AwtKeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, AwtKeyEvent.VK_UNDEFINED, c)
            // A typed character, as Compose desktop gets it from AWT.
            scene.sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, c.code, nativeEvent = awt))
        }
        frame()
    }

    @Suppress("DEPRECATION")
    fun back() {
        frame()
        activity.onBackPressed()
        frame()
    }

    /** Lets [ms] pass in frames 16 ms apart; threads off the main looper get the same time. */
    fun passTime(ms: Long) {
        val start = System.nanoTime()
        var passed = 0L
        while (passed < ms) {
            val step = minOf(16L, ms - passed)
            looper.idleFor(Duration.ofMillis(step))
            passed += step
            val ahead = passed - (System.nanoTime() - start) / 1_000_000
            if (ahead > 0) Thread.sleep(ahead)
            frame()
        }
    }

    /** Lets frames pass until [done] holds; fails after [timeoutMs]. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        var waited = 0L
        while (!done()) {
            check(waited < timeoutMs) { "timed out waiting for $what" }
            passTime(50)
            waited += 50
        }
    }

    fun shot(file: File) {
        file.parentFile?.mkdirs()
        file.writeBytes(frame().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /** The nodes (merged, as a screen reader sees them) whose text or description contains [text]. */
    fun nodes(text: String): List<SemanticsNode> = nodes { node ->
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        texts.any { text in it }
    }

    fun nodes(match: (SemanticsNode) -> Boolean): List<SemanticsNode> {
        val found = ArrayList<SemanticsNode>()
        fun visit(node: SemanticsNode) {
            if (match(node)) found += node
            node.children.forEach(::visit)
        }
        frame()
        scene.semanticsOwners.forEach { visit(it.rootSemanticsNode) }
        return found
    }

    fun node(text: String): SemanticsNode = nodes(text).firstOrNull() ?: error("nothing on screen shows \"$text\"")

    /** Clicks the control showing exactly [text], as accessibility does (it may lie below the fold). */
    fun click(text: String) {
        val node = nodes { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }.first()
        node.config[SemanticsActions.OnClick].action!!.invoke()
        frame()
    }

    /** The text field labelled [label]. */
    fun field(label: String): SemanticsNode = nodes { n ->
        SemanticsActions.SetText in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
    }.first()

    /** Sets the text of the field labelled [label], as accessibility does. */
    fun enter(label: String, text: String) {
        field(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frame()
    }

    fun isEnabled(text: String): Boolean = SemanticsProperties.Disabled !in node(text).config
}
