package com.syvotia.android.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.syvotia.android.bridge.RenderBackend
import com.syvotia.android.bridge.StageHandle
import com.syvotia.android.data.SaveStore
import com.syvotia.android.data.Settings
import com.syvotia.core.engine.ChoiceOption
import com.syvotia.core.engine.DialogueLine
import com.syvotia.core.engine.EngineEvent
import com.syvotia.core.engine.LineRef
import com.syvotia.core.engine.SaveData
import com.syvotia.core.engine.SkipMode
import com.syvotia.core.engine.Wa2Engine
import com.syvotia.core.text.TextLang

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compose-facing state for one game session over a [Wa2Engine]: tap handling,
 * text reveal, skip/auto, saves with an undo offer, thumbnails, and audio.
 */
class GameSession(
    val engine: Wa2Engine,
    val backend: RenderBackend,
    private val saves: SaveStore,
    private val systemFile: File,
    private val ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val settings: () -> Settings,
) {
    /** Reactive state the views render from. */
    var stage by mutableStateOf(engine.stage); private set
    var line by mutableStateOf<DialogueLine?>(null); private set
    var choices by mutableStateOf<List<ChoiceOption>>(emptyList()); private set
    /** The click-paged system lines accumulated since the last page break. */
    var page by mutableStateOf<List<DialogueLine>>(emptyList()); private set

    // line reveal
    var plan by mutableStateOf<RevealPlan?>(null); private set
    var segment by mutableIntStateOf(0); private set
    var visibleJp by mutableIntStateOf(0); private set
    var visibleCn by mutableIntStateOf(0); private set
    var segmentComplete by mutableStateOf(true); private set

    // mode toggles
    var autoMode by mutableStateOf(false)
    var skipToggle by mutableStateOf(false)
    var skipHeld by mutableStateOf(false); private set
    var windowHidden by mutableStateOf(false)

    // chrome
    var overlay by mutableStateOf(Overlay.NONE)
    var movie by mutableStateOf<String?>(null); private set
    var ended by mutableStateOf(false); private set
    var toast by mutableStateOf<String?>(null)

    var undoAction by mutableStateOf<UndoAction?>(null)
    private var undoSeq = 0L // token source for undo offers

    val audio = backend.createAudio()

    /** Backend handle used to capture stage thumbnails for saves. */
    var stageHandle: StageHandle? = null

    var paused = false // stops the frame loop
    private var lastLine: DialogueLine? = null
    private var autoWaitMs = 0f
    private var lastAutoSavedScene: String? = null
    private var segProgressMs = 0f
    private var weSetSkip = false
    private var skipSuppressed = false
    private var pageBreakPending = false

    /**
     * With no plan there is nothing to reveal, so it counts as done.
     */
    val revealDone: Boolean
        get() = plan?.let { segmentComplete && segment >= it.segments - 1 } ?: true

    val skipping: Boolean get() = (skipHeld || skipToggle) && !skipSuppressed

    // ---------- starting / resuming ----------

    fun startNew(scene: String): Boolean {
        resetUi()
        val started = engine.start(scene)
        sync()
        return started
    }

    fun startReplay(slotNumber: Int, fallbackScript: String? = null): Boolean {
        resetUi()
        val started = engine.startReplay(slotNumber, fallbackScript)
        sync()
        return started
    }

    fun loadData(data: SaveData) {
        resetUi()
        engine.load(data)
        // Mark the loaded scene as already auto-saved so the next sync()
        // doesn't write the -1 slot right away.
        lastAutoSavedScene = engine.scene
        sync()
        // A loaded line is shown fully revealed instead of animating again.
        completeLine()
    }

    private fun resetUi() {
        lastLine = null
        line = null; page = emptyList(); plan = null; choices = emptyList()
        autoMode = false; skipToggle = false; windowHidden = false
        overlay = Overlay.NONE; movie = null; ended = false
        pageBreakPending = false; undoAction = null
        // Resets engine skip along with our own flags, so a stale skip never carries into a new
        // session.
        engine.skipMode = SkipMode.OFF; weSetSkip = false
    }

    fun dispose() {
        // Replay mode is cleared before the final system write.
        engine.replayMode = 0
        persistSystemBlocking()
        audio.release()
    }

    // ---------- the frame loop ----------

    /** One frame: update the engine, dispatch its events, advance reveal/mode. */
    fun tick(dtMs: Long) {
        // The interpreter runs only while nothing blocks the stage.
        if (paused || overlay != Overlay.NONE || movie != null || ended) return
        val settings = settings()
        applySkip(settings)
        runAuto(settings, dtMs)
        // Skip mode is applied before update so the engine sees this frame's skip state.
        engine.update(dtMs)
        // The engine turned our skip off by itself: drop the toggle, and keep
        // a held skip suppressed until it is released.
        if (weSetSkip && engine.skipMode == SkipMode.OFF) {
            // A held skip stays held after the engine ends it, so it is suppressed until
            // holdSkip(false) clears it.
            weSetSkip = false; skipToggle = false; skipSuppressed = skipHeld
        }
        dispatchEvents()
        sync()
        // Runs after sync so a line picked up this frame starts revealing in the same frame.
        advanceReveal(settings, dtMs)
        // Read-only skip stops at an unread line.
        if (skipping && !settings.skipAll && engine.isWaitingForClick) {
            val cur = line
            if (cur != null && !cur.read) {
                skipToggle = false
                if (skipHeld) skipSuppressed = true
                applySkip(settings)
            }
        }
    }

    /**
     * Mirrors our skip state into the engine's skip mode: ALL skips
     * everything, READ_ONLY only lines already read.
     */
    private fun applySkip(s: Settings) {
        if (skipping) {
            engine.skipMode = if (s.skipAll) SkipMode.ALL else SkipMode.READ_ONLY
            weSetSkip = true
        } else if (weSetSkip) {
            engine.skipMode = SkipMode.OFF
            weSetSkip = false
        }
    }

    private fun runAuto(s: Settings, dtMs: Long) {
        // The || binds looser than &&, so auto also fires between segments of a line that is not
        // yet fully revealed.
        val ready = autoMode && !skipping && choices.isEmpty() && segmentComplete &&
            !audio.isVoicePlaying() && (engine.isWaitingForClick || plan != null && !revealDone)
        if (!ready) {
            autoWaitMs = 0f
            return
        }
        autoWaitMs += dtMs
        // At 16 ms frames and a 1500 ms delay, proceed() runs after about 94 ready frames; any
        // unready frame restarts the count.
        if (autoWaitMs >= s.autoDelayMs) {
            autoWaitMs = 0f
            proceed()
        }
    }

    private fun dispatchEvents() {
        for (ev in engine.drainEvents()) {
            when (ev) {
                is EngineEvent.PlayMovie -> movie = ev.stem
                EngineEvent.GameEnded -> ended = true
                is EngineEvent.PlayVoice -> if (!skipping) audio.handle(ev)
                else -> audio.handle(ev)
            }
        }
    }

    /** Pull reactive state out of the (plain) engine into Compose snapshots. */
    private fun sync() {
        engine.stage.let { if (it != stage) stage = it }
        val cl = engine.currentLine
        // Compared by identity, so only a new line object resets the reveal; the engine handing
        // back the same instance leaves the reveal progress as it is.
        if (cl !== lastLine) {
            lastLine = cl
            onNewLine(cl)
        }
        engine.choices.let { if (it != choices) choices = it }
        // Auto-save (slot -1) whenever the scene changes.
        if (line != null && !inReplayMode && engine.scene != lastAutoSavedScene) {
            lastAutoSavedScene = engine.scene
            autoSave(captureThumb = true)
        }
    }

    /** Pick up a new line, reset reveal, manage the system-line page. */
    private fun onNewLine(cl: DialogueLine?) {
        line = cl
        if (cl == null) {
            plan = null; page = emptyList(); pageBreakPending = false
            return
        }
        plan = RevealPlan(cl.jp, cl.cn).also { p ->
            segment = 0
            segProgressMs = 0f
            segmentComplete = false
            visibleJp = 0
            visibleCn = 0
            // Click-paged system lines accumulate until a page break, bounded
            // at MAX_PAGE_LINES.
            page = if (pageBreakPending || page.isEmpty() || page.size >= MAX_PAGE_LINES)
                // A page holds at most MAX_PAGE_LINES; with 24 lines already shown, the 25th
                // starts a new single-line page.
                listOf(cl) else page + cl
            // The flag applies to the next line: after a line ending in a page break, the
            // following line starts a fresh page.
            pageBreakPending = p.endsWithPageBreak
        }
        // An in-progress skip (or instant text) completes the line immediately.
        if (skipping || settings().instantText) completeLine()
    }

    private fun advanceReveal(s: Settings, dtMs: Long) {
        val rp = plan ?: return
        if (segmentComplete) return
        if (s.instantText || skipping) {
            completeSegment()
            return
        }
        segProgressMs += dtMs
        val duration = rp.durationMs(segment, s.lang.showJp, s.lang.showCn, s.textSpeed)
        // A zero or negative duration counts as finished instead of dividing by it; with 150 ms
        // elapsed of 600 ms, t is 0.25.
        val t = if (duration <= 0f) 1f else segProgressMs / duration
        visibleJp = rp.visible(TextLang.JP, segment, t)
        visibleCn = rp.visible(TextLang.CN, segment, t)
        if (t >= 1f) completeSegment()
    }

    private fun completeSegment() {
        val rp = plan ?: return
        segmentComplete = true
        visibleJp = rp.visible(TextLang.JP, segment, 1f)
        visibleCn = rp.visible(TextLang.CN, segment, 1f)
    }

    /** Force the whole current line fully visible. */
    fun completeLine() {
        val rp = plan ?: return
        // Jumps to the last segment, so earlier segments are skipped, not animated.
        segment = rp.segments - 1
        completeSegment()
    }

    // ---------- input ----------

    /**
     * Click-to-advance: ignored while an overlay is open; otherwise a tap
     * first shows a hidden window, then stops skip, then stops auto mode, and
     * only then advances the line (unless choices are showing).
     */
    fun onTap() {
        if (overlay != Overlay.NONE) return
        when {
            // A tap clears the first active state in this order, and only an idle tap with no
            // choices advances.
            windowHidden -> windowHidden = false
            skipToggle -> skipToggle = false
            autoMode -> autoMode = false
            choices.isEmpty() -> proceed()
        }
    }

    /** Finish the current segment, start the next one, or advance the engine. */
    fun proceed() {
        val rp = plan
        when {
            rp != null && !segmentComplete -> completeSegment()
            // The next segment starts only after the current one is complete; the engine advances
            // only after the last.
            rp != null && segment < rp.segments - 1 -> {
                segment++
                segProgressMs = 0f
                segmentComplete = false
                if (settings().instantText) completeSegment()
            }
            else -> engine.advance()
        }
    }

    fun holdSkip(held: Boolean) {
        skipHeld = held
        // Releasing the hold lifts any suppression, so the next hold skips again.
        if (!held) skipSuppressed = false
    }

    fun choose(index: Int) {
        engine.choose(index)
        sync()
    }

    fun movieFinished() {
        if (movie == null) return
        movie = null
        engine.movieFinished()
    }

    /** Keep only the newest line of the page. */
    fun trimPage() {
        if (page.size > 1) page = listOf(page.last())
    }

    /** Replay the current line's voice, if it has one. */
    fun replayCurrentVoice(): Boolean {
        val voice = line?.ref?.voice ?: return false
        audio.replayVoice(voice)
        return true
    }

    fun toggleSkip() {
        skipToggle = !skipToggle
        if (skipToggle) {
            // Turning skip on lifts suppression and turns auto off; skip and auto never start
            // together.
            skipSuppressed = false
            autoMode = false
        }
    }

    fun toggleAuto() {
        autoMode = !autoMode
        if (autoMode) skipToggle = false
    }

    // ---------- backlog ----------

    fun backlog(): List<LineRef> = engine.backlog.toList()

    fun resolve(ref: LineRef): DialogueLine = engine.resolve(ref)

    /** The [n] lines before [line] in the backlog. */
    fun contextBefore(line: DialogueLine, n: Int = 3): List<DialogueLine> {
        val backlog = engine.backlog
        // A ref missing from the backlog yields the last n entries; with the ref at index 7 and
        // n=3, indices 4 to 6 are returned.
        val end = backlog.lastIndexOf(line.ref).let { if (it < 0) backlog.size else it }
        val start = maxOf(0, end - n)
        return backlog.subList(start, end).map(::resolve)
    }

    // ---------- saves ----------

    val inReplayMode get() = engine.replayMode != 0

    /** Name of the loaded script; empty while none is loaded. */
    val scriptAssetTag: String get() = engine.scene

    /** Lines kept in the backlog, which a save carries. */
    val savedLines: Int get() = engine.backlog.size

    suspend fun saveTo(slot: Int, thumbnailB64: String? = null): Boolean {
        if (inReplayMode) return false
        // Negative slots (auto -1, undo -2) are never checked for a lock.
        if (slot >= 0 && saves.isLocked(slot)) return false
        val thumb = thumbnailB64 ?: SaveStore.encodeThumbnail(stageHandle?.captureThumbnail())
        val data = engine.save(thumb)
        // The system JSON is snapshotted before the slot write; it is written only when that write
        // returns true.
        val sysJson = engine.system.toJson()
        return runCatching {
            val ok = saves.write(slot, data)
            if (ok) writeSystem(sysJson)
            ok
        }.getOrDefault(false)
    }

    suspend fun loadFrom(
        slot: Int,
        isUndo: Boolean = false,
        undoMessage: String = "已读取存档 Loaded",
    ): Boolean {
        if (inReplayMode) return false
        val data = saves.read(slot) ?: return false
        var canUndo = false
        if (!isUndo && line != null) {
            // Keep the current state in slot -2 so the load can be undone.
            runCatching {
                // If writing the undo slot throws, canUndo stays false and no undo is offered, but
                // the load still goes ahead.
                saves.write(SaveStore.UNDO_SLOT, engine.save(null))
                canUndo = true
            }
        }
        loadData(data)
        // Offered only after loadData, because resetUi inside it clears undoAction.
        if (canUndo) offerUndo(undoMessage) { undoLoad() }
        return true
    }

    suspend fun undoLoad(): Boolean {
        // isUndo keeps slot -2 from being overwritten with the current state and offers no further
        // undo.
        val ok = loadFrom(SaveStore.UNDO_SLOT, isUndo = true)
        toast = if (ok) "已撤销读档 Load undone" else "无法撤销 Nothing to undo"
        return ok
    }

    suspend fun quickSave() {
        if (inReplayMode) {
            toast = "回想模式下无法存档 Save disabled in replay"
            return
        }
        if (saves.isLocked(SaveStore.QUICK_SLOT)) {
            toast = "快速存档已锁定 Quick slot locked"
            return
        }
        if (saveTo(SaveStore.QUICK_SLOT)) {
            offerUndo("已快速存档 Quick saved") {
                saves.restoreQuickPrev()
                toast = "已撤销快速存档 Quick save undone"
            }
        } else {
            toast = "存档失败 Save failed"
        }
    }

    suspend fun quickLoad() {
        if (inReplayMode) {
            toast = "回想模式下无法读档 Load disabled in replay"
            return
        }
        val ok = loadFrom(SaveStore.QUICK_SLOT, undoMessage = "已快速读档 Quick loaded")
        // Don't overwrite a live undo prompt with a plain status message.
        if (!ok) toast = "没有快速存档 No quick save"
        else if (undoAction == null) toast = "已快速读档 Quick loaded"
    }

    private fun offerUndo(label: String, onUndo: suspend () -> Unit) {
        toast = null
        // Each offer gets a fresh token, so a callback from an older offer can tell it was
        // replaced.
        val token = ++undoSeq
        undoAction = UndoAction(label, token) {
            if (undoAction?.token != token) return@UndoAction // cancelled by a newer offer
            // Cleared before onUndo runs, so a second invocation of the same offer does nothing.
            undoAction = null
            onUndo()
        }
    }

    /**
     * Auto-save to slot -1 in the background. Thumbnail capture is
     * best-effort; returns null without launching anything if there is nothing
     * to save or the engine snapshot fails.
     */
    fun autoSave(captureThumb: Boolean = true): Job? {
        // Capture and snapshot on the calling thread before launching.
        if (inReplayMode || line == null || ended || movie != null) return null
        val thumbnail = if (captureThumb) {
            runCatching { stageHandle?.captureThumbnail() }.getOrNull()
        } else null
        // The snapshot is taken before launching, so it reflects the state at call time even if
        // the game moves on.
        val data = runCatching { engine.save(null) }.getOrNull() ?: return null
        return ioScope.launch {
            runCatching {
                // Only the thumbnail encoding runs on Dispatchers.Default; the capture already
                // happened on the calling thread.
                val thumb = thumbnail?.let { withContext(Dispatchers.Default) { SaveStore.encodeThumbnail(it) } }
                // Errors in the background write are swallowed; the caller only gets the Job.
                saves.write(SaveStore.AUTO_SLOT, if (thumb != null) data.copy(thumbnail = thumb) else data)
            }
        }
    }

    /** Write the engine's system data to [systemFile]; the JSON snapshot is
     *  taken on the calling thread before the file write. */
    suspend fun persistSystem(): Result<Boolean> = writeSystem(engine.system.toJson())

    private fun persistSystemBlocking() {
        // Writes on the calling thread, since dispose needs it done before returning; failures are
        // ignored.
        runCatching { systemFile.writeText(engine.system.toJson()) }
    }

    private suspend fun writeSystem(sysJson: String): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            // Writing to a temp file first means a partial write lands in the .tmp file, not in
            // systemFile.
            val tmp = File(systemFile.parentFile, systemFile.name + ".tmp")
            tmp.writeText(sysJson)
            // The rename's Boolean becomes the Result value, so a failed rename gives
            // success(false).
            tmp.renameTo(systemFile)
        }
    }

    companion object {
        const val UNDO_WINDOW_MS = 4000L

        /** Cap on the lines accumulated in one page. */
        const val MAX_PAGE_LINES = 24
    }
}
