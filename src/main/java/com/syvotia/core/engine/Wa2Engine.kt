/*
 * Runs LscrVm scripts as their VmHost: each numbered op the VM calls on `call` becomes a change to
 * the immutable stage, audio state, dialogue line, choices or backlog, or an EngineEvent queued
 * for the host. The host feeds elapsed time into `update` and input into `advance`, `choose` and
 * `movieFinished`. `update` first ends the current wait when its condition holds, then lets the VM
 * run until the next op blocks. An op that blocks is entered again with a non-null `resume` value
 * once the VM resumes it, and then returns at once. Asset names are built with format strings and
 * checked against `assets`; names that don't exist go into `missingAssets`, and the op either does
 * nothing or goes on with a null name. `save` and `load` capture and rebuild the VM snapshot,
 * stage, audio and backlog, and `load` re-queues audio events so the host can restore the sound.
 */
package com.syvotia.core.engine

import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.image.AmpLut
import com.syvotia.core.script.CallOutcome
import com.syvotia.core.script.FuncSpec
import com.syvotia.core.script.LscrProgram
import com.syvotia.core.script.LscrVm
import com.syvotia.core.script.ScenarioStore
import com.syvotia.core.script.Scene
import com.syvotia.core.script.Value
import com.syvotia.core.script.VmHost
import com.syvotia.core.script.WaitState
import com.syvotia.core.text.BilingualTextDecoder
import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextLang

import java.util.Locale

/**
 * Script host: owns the VM, the render [stage], the backlog and the event
 * queue. Hosts drain the events with [drainEvents], redraw [stage] and pump [update].
 *
 * Unhandled ops are no-ops that are counted in [unhandledOps].
 */
class Wa2Engine(
    val assets: Wa2Assets,
    val store: ScenarioStore = ScenarioStore(assets),
    val system: SystemData = SystemData(),
    val decoder: BilingualTextDecoder = BilingualTextDecoder(),
) : VmHost {

    /**
     * Created with this engine as host and the store's function table; it is built before the init
     * block below, which writes into its globals.
     */
    val vm = LscrVm(this, store.functions)
    /**
     * Replaced as a whole, never mutated; every op goes through setStage, which raises `serial`
     * only when it attaches a transition.
     */
    var stage = StageState()
        private set
    var currentLine: DialogueLine? = null
        private set
    var choices: List<ChoiceOption> = emptyList()
        private set
    /**
     * The message ops trim this to BACKLOG_MAX entries, and save keeps only the last BACKLOG_SAVE
     * of them.
     */
    val backlog = ArrayDeque<LineRef>()
    var skipMode: SkipMode = SkipMode.OFF
    /**
     * When true, click waits can be skipped in every skip mode, even on lines not yet read.
     */
    var skipUnread = false
    private val events = ArrayList<EngineEvent>()
    /**
     * Sum of the non-negative deltas passed to update; every timed wait compares against this
     * clock, not wall time.
     */
    private var clockMs = 0L
    /**
     * Set by op 195; op 196 waits relative to it and op 204 reports the time elapsed since it.
     */
    private var timerBase = 0L
    /**
     * Hands out increasing draw orders to characters that are not on screen yet; startInternal
     * does not reset it.
     */
    private var spriteOrder = 0
    /**
     * -1 means no speaker; message ops copy the current value into each LineRef.
     */
    private var speakerToken = -1
    /**
     * Set by the voice ops 138 and 139 and taken by the next message op, so a voice plays with one
     * line only.
     */
    private var pendingVoice: VoiceRef? = null
    /**
     * Default scene id for voice file names, changed only by op 137 with a positive argument.
     */
    private var voiceScene = 0
    /**
     * Text tokens collected by op 208 until op 209 turns them into `choices`.
     */
    private val pendingChoiceTokens = ArrayList<Int>()
    /**
     * Set by advance and cleared after a Frame wait resumes; op 206 returns it to the script.
     */
    private var clickLatch = false
    /**
     * Records the current BGM and looping SE so that load can restart them through events.
     */
    private var audio = AudioState()
    // Non-zero while a gallery replay runs; holds the replay slot.
    var replayMode = 0
    // Set by op 221; reset when a scene or a replay starts.
    var eroMode = 0

    /**
     * Only ops that reach the else branch of `call` are counted here; ops that are listed but do
     * nothing are not.
     */
    val unhandledOps = HashMap<Int, Int>() // op -> count seen
    /**
     * A set that keeps insertion order, so an asset missed many times is listed once, in the order
     * it was first missed.
     */
    val missingAssets = LinkedHashSet<String>()
    val logLines = ArrayList<String>()

    override val nowMs: Long get() = clockMs
    val wait get() = vm.wait
    val scene get() = vm.scriptName
    val isWaitingForClick get() = vm.wait == WaitState.Click
    val isEnded get() = vm.isEnded
    val skipping get() = skipMode != SkipMode.OFF
    /**
     * Same test update uses on a Click wait, so the host can tell the next update will advance
     * without input.
     */
    val willAutoAdvance get() = vm.wait == WaitState.Click && skipping && canSkipCurrent()
    fun currentScene(): Scene? = store.scene(scene)

    // ---- lifecycle -------------------------------------------------------

    init {
        // Copies each global's initial value into the VM; entries whose index is past the end of
        // vm.globals are dropped.
        for ((index, global) in store.globalVars.withIndex()) {
            if (index < vm.globals.size) {
                vm.globals[index] = Value.I(global.init)
            }
        }
    }

    /**
     * A normal start leaves replay and the other mode flag at zero before the shared reset.
     */
    fun start(sceneName: String): Boolean {
        replayMode = 0
        eroMode = 0
        return startInternal(sceneName)
    }

    /**
     * Gallery replay: starts script "9999" with [replayMode] set to [slotNumber].
     * [fallbackScript] is started instead when "9999" can't be loaded.
     */
    fun startReplay(slotNumber: Int, fallbackScript: String? = null): Boolean {
        // Throws IllegalArgumentException for a slot outside 1..24, before any state changes.
        require(slotNumber in 1..24) { "Invalid replay slot $slotNumber (expected 1..24)" }
        replayMode = slotNumber
        eroMode = 0
        // loadProgram is used only as a probe. With no fallback, "9999" is started even if it
        // can't load, so the call may return false; for example, if "9999" is absent and the
        // fallback is "s01", "s01" is started with replayMode still set.
        val target = if (loadProgram("9999") != null || fallbackScript == null) "9999" else fallbackScript
        return startInternal(target)
    }

    /**
     * Resets stage, line, choices, backlog, speaker, audio, globals and locals, then starts the
     * VM; the result of vm.start is passed through unchanged.
     */
    private fun startInternal(sceneName: String): Boolean {
        stage = StageState()
        currentLine = null
        choices = emptyList()
        backlog.clear()
        speakerToken = -1
        audio = AudioState()
        for ((index, global) in store.globalVars.withIndex()) {
            if (index < vm.globals.size) {
                vm.globals[index] = Value.I(global.init)
            }
        }
        vm.locals.clear()
        val ok = vm.start(sceneName)
        if (ok) {
            // SceneChanged is queued only when the VM really started.
            events += EngineEvent.SceneChanged(sceneName)
        }
        return ok
    }

    /**
     * Advance one frame. Returns the current wait so the host can schedule the
     * next call (Frame waits resume every call; Click/Choice/Until wait for
     * input or time).
     */
    fun update(deltaMs: Long): WaitState? {
        // Negative deltas count as zero, so the clock never runs backward and a pending Until wait
        // never moves further away.
        clockMs += deltaMs.coerceAtLeast(0)
        // First step: end the current wait if its condition now holds; other wait kinds end only
        // through the input methods.
        when (val w = vm.wait) {
            WaitState.Frame -> {
                // A Frame wait resumes on every call, and the click latch is cleared right after
                // it.
                vm.resume()
                clickLatchFrame()
            }
            is WaitState.Until -> if (nowMs >= w.untilMs || (skipping && w.skippable)) vm.resume()
            // While skipping, a click wait whose line may be skipped advances by itself and marks
            // that line read.
            WaitState.Click -> if (skipping && canSkipCurrent()) advanceInternal()
            else -> Unit
        }
        // Second step: run the VM only if no wait is left. Comparing script names before and after
        // catches jumps made during the run.
        if (vm.wait == null) {
            val before = vm.scriptName
            vm.run()
            if (vm.scriptName != before) events += EngineEvent.SceneChanged(vm.scriptName)
            // Queued whenever a run leaves the VM ended.
            if (vm.isEnded) events += EngineEvent.GameEnded
        }
        return vm.wait
    }

    private fun clickLatchFrame() {
        clickLatch = false
    }

    /** User tapped / pressed a key during a click wait or a skippable timed wait. */
    fun advance() {
        // The latch is set even when no wait consumes the input.
        clickLatch = true
        when (val w = vm.wait) {
            // Click waits mark the line read and resume; an Until wait resumes only if skippable;
            // a Choice or Movie wait ignores this input.
            WaitState.Click -> advanceInternal()
            is WaitState.Until -> if (w.skippable) vm.resume() else Unit
            else -> Unit
        }
    }

    private fun advanceInternal() {
        // Marks the line before resuming, so read-only skipping later passes over it.
        currentLine?.let { system.read.markRead(it.ref.scene, it.ref.lineNo) }
        vm.resume()
    }

    private fun canSkipCurrent(): Boolean {
        // With no line on screen, a click may always be skipped. Otherwise skip-all mode,
        // skipUnread, a replay, or a line already marked read allows it.
        val line = currentLine ?: return true
        return skipMode == SkipMode.ALL || skipUnread || replayMode != 0 ||
            system.read.isRead(line.ref.scene, line.ref.lineNo)
    }

    fun choose(index: Int) {
        // Calls made outside a choice wait are dropped; the index reaches the script as given,
        // through op 209's resume branch.
        if (vm.wait != WaitState.Choice) return
        choices = emptyList()
        vm.resume(Value.I(index))
    }

    fun movieFinished() {
        // Only a Movie wait is ended; in every other state the call is ignored.
        if (vm.wait is WaitState.Movie) vm.resume()
    }

    fun drainEvents(): List<EngineEvent> {
        // Copies the list and then clears it, so each event is handed out once.
        val out = events.toList()
        events.clear()
        return out
    }

    // ---- text ------------------------------------------------------------

    fun resolve(ref: LineRef): DialogueLine {
        // A scene missing from the store gives empty JP text and null CN text. Speaker texts are
        // looked up only when speakerToken is 0 or more, and every line counts as read during a
        // replay.
        val scene = store.scene(ref.scene)
        return DialogueLine(
            ref,
            scene?.jp?.rich(ref.token) ?: RichText.EMPTY,
            scene?.cn?.rich(ref.token),
            if (ref.speakerToken >= 0) scene?.jp?.rich(ref.speakerToken) else null,
            if (ref.speakerToken >= 0) scene?.cn?.rich(ref.speakerToken) else null,
            replayMode != 0 || system.read.isRead(ref.scene, ref.lineNo),
        )
    }

    /**
     * A null text gives an empty string.
     */
    fun plain(text: RichText?, lang: TextLang, ruby: Boolean = false): String =
        if (text == null) "" else decoder.toPlain(text, lang, ruby)

    // ---- save/load -------------------------------------------------------

    fun save(thumbnailBase64: String? = null): SaveData {
        // Preview strings come from the current line, and both are empty when no line is shown.
        val line = currentLine
        return SaveData(
            timestamp = System.currentTimeMillis(),
            scene = scene,
            previewJp = line?.let { plain(it.jp, TextLang.JP) } ?: "",
            previewCn = line?.let { plain(it.cn, TextLang.CN) } ?: "",
            vm = vm.snapshot(),
            stage = stage,
            audio = audio,
            message = line?.ref,
            voiceScene = voiceScene,
            speakerToken = speakerToken,
            pendingChoices = pendingChoiceTokens.toList(),
            backlog = backlog.toList().takeLast(BACKLOG_SAVE),
            thumbnail = thumbnailBase64,
        )
    }

    fun load(data: SaveData) {
        // A loaded save never continues a replay.
        replayMode = 0
        eroMode = 0
        vm.restore(data.vm)
        // A 300 ms fade and serial + 1 make the renderer treat the restored stage as a fresh
        // transition.
        stage = data.stage.copy(transition = Transition(TransitionKind.FADE, 300), serial = data.stage.serial + 1)
        audio = data.audio
        voiceScene = data.voiceScene
        speakerToken = data.speakerToken
        pendingChoiceTokens.clear()
        pendingChoiceTokens += data.pendingChoices
        // The line is resolved again from its ref, so text and read state come from the current
        // store and read records.
        currentLine = data.message?.let(::resolve)
        choices = emptyList()
        backlog.clear()
        backlog.addAll(data.backlog)
        events += EngineEvent.SceneChanged(scene)
        // The events below rebuild the sound: stop the voice, restart or stop the BGM with no
        // fade, stop SE channels 0 to 3, then restart each saved loop on its slot with no fade.
        events += EngineEvent.StopVoice
        if (audio.bgmTrack > 0) bgmEvent(audio.bgmTrack, 0, audio.bgmVolume)?.let { events += it }
        else events += EngineEvent.StopBgm(0)
        repeat(4) { events += EngineEvent.StopSe(it, 0) }
        for ((index, se) in audio.loops) events += EngineEvent.PlaySe(index, se.first, true, se.second, 0)
    }

    // ---- VmHost ----------------------------------------------------------

    override fun loadProgram(name: String): LscrProgram? = store.scene(name)?.program

    /**
     * Plain JP text for a token of any loaded script, or an empty string when the script or token
     * has none.
     */
    override fun tokenString(script: String, token: Int): String =
        store.scene(script)?.jp?.rich(token)?.let { decoder.toPlain(it, TextLang.JP) } ?: ""

    override fun log(msg: String) {
        // Logging stops after 2000 lines, and later messages are dropped.
        if (logLines.size < 2000) {
            logLines += "[$scene] $msg"
        }
    }

    /**
     * Text tokens are resolved against the current script's JP text, Str values are used as they
     * are, integers become decimal strings, and anything else becomes an empty string.
     */
    private fun textArg(v: Value?): String = when (v) {
        is Value.Text -> tokenString(scene, v.token)
        is Value.Str -> v.s
        is Value.I -> v.v.toString()
        else -> ""
    }

    private fun ret(v: Int = 0) = CallOutcome.Ret(Value.I(v))

    /**
     * Handles one VM op. Ops that block return Block with a WaitState and are called again with a
     * non-null resume value when the VM resumes them. The local int reads an argument as an
     * integer, or gives the default when the argument is absent.
     */
    override fun call(vm: LscrVm, op: Int, spec: FuncSpec?, args: List<Value>, resume: Value?): CallOutcome {
        // --- dialogue / voice ---
        fun int(i: Int, default: Int = 0) = args.getOrNull(i)?.let(LscrVm::toInt) ?: default

        when (op) {
            // messages
            128, 129, 200 -> return ret()
            130, 131, 133 -> {
                // A first argument that is not a Text value gives token -1; argument 1, default
                // -1, is stored as the line number.
                val textToken = (args.getOrNull(0) as? Value.Text)?.token ?: -1
                val line = LineRef(scene, textToken, int(1, -1), speakerToken, pendingVoice)
                // The pending voice plays with this line and is then cleared.
                pendingVoice?.let { events += EngineEvent.PlayVoice(it) }
                pendingVoice = null
                currentLine = resolve(line)
                backlog += line
                // Drops the oldest entries, so the 501st line pushes out the first.
                while (backlog.size > BACKLOG_MAX) backlog.removeFirst()
                setStage { it.copy(windowVisible = true) }
                return ret()
            }
            132, 134 -> {
                // The first call blocks for a click; the call made after resuming just returns.
                if (resume != null) return ret()
                return CallOutcome.Block(WaitState.Click)
            }
            135, 136 -> return ret()
            // voice
            137 -> { voiceScene = int(1).takeIf { it > 0 } ?: voiceScene; return ret() }
            138 -> {
                // Scene from voiceScene, line from argument 4, channel from argument 0; voiceRef
                // returns null for a missing file, so the next line gets no voice.
                pendingVoice = voiceRef(voiceScene, int(4), int(0))
                return ret()
            }
            139 -> {
                // Like op 138, but argument 2 overrides the voice scene when it is positive and
                // argument 1 gives the line.
                pendingVoice = voiceRef(int(2).takeIf { it > 0 } ?: voiceScene, int(1), int(0))
                return ret()
            }
            140, 215 -> return ret()
            141 -> { events += EngineEvent.StopVoice; return ret() }
            // nametag
            142 -> return ret()
            143 -> {
                // Hides the window and forgets both the line and the speaker.
                currentLine = null
                speakerToken = -1
                setStage { it.copy(windowVisible = false) }
                return ret()
            }
            144, 223 -> {
                // A non-Text argument clears the speaker.
                speakerToken = (args.getOrNull(0) as? Value.Text)?.token ?: -1
                return ret()
            }
            145, 224 -> {
                // Same handling as ops 144 and 223.
                speakerToken = (args.getOrNull(0) as? Value.Text)?.token ?: -1
                return ret()
            }
            // bitmap / background / character pictures
            146, 147, 148, 149, 225, 226, 227, 228 -> {
                // Wait time comes from argument 3, default 30 frames. A wait happens only when the
                // mode argument is not -1 and, for ops 225 to 228, when argument 10 (default 1) is
                // non-zero; op 225 with argument 10 set to 0 returns at once.
                if (resume != null) return ret()
                picture(op, args)
                val time = int(3, 30)
                return if (int(0) != -1 && (op !in 225..228 || int(10, 1) != 0)) effectWait(time) else ret()
            }
            150, 231 -> {
                if (resume != null) {
                    setStage { it.copy(wipe = 0) }
                    return ret()
                }
                // The wipe mode is argument 1 if it is non-zero, else argument 0 if non-zero, else
                // 8. Op 150 always holds; op 231 holds only when argument 5 (default 1) is
                // non-zero.
                val mode = int(1).takeIf { it != 0 } ?: int(0).takeIf { it != 0 } ?: 8
                val frames = int(2)
                val hold = op == 150 || int(5, 1) != 0
                setStage { it.copy(wipe = mode) }
                // When effectWait returns at once (zero frames or skipping), the wipe is cleared
                // at once; otherwise it is cleared on resume.
                return if (frames > 0 && hold) effectWait(frames).also {
                    if (it is CallOutcome.Ret) setStage { s -> s.copy(wipe = 0) }
                } else ret()
            }
            151, 214 -> {
                setStage { it.copy(wipe = 0) }
                return ret()
            }
            152 -> { // flash (fade in, then hold)
                // Skipped completely while skipping. Colour arguments 2 to 4 default to 128, are
                // clamped to 0..255 and packed as 0xRRGGBB, so 255, 0, 16 gives 0xFF0010.
                if (skipping || resume != null) return ret()
                val r = int(2, 128).coerceIn(0, 255)
                val g = int(3, 128).coerceIn(0, 255)
                val b = int(4, 128).coerceIn(0, 255)
                setStage {
                    // Raising flashSerial lets the renderer restart the flash even when the colour
                    // and times repeat.
                    it.copy(
                        flashSerial = it.flashSerial + 1,
                        flashColor = (r shl 16) or (g shl 8) or b,
                        flashInMs = Stage.framesToMs(int(0)),
                        flashOutMs = Stage.framesToMs(int(1)),
                    )
                }
                // Waits for the fade-in and hold frames together.
                return effectWait(int(0) + int(1))
            }
            153 -> { // fill
                val frames = int(0)
                val r = int(1, 128).coerceIn(0, 255)
                val g = int(2, 128).coerceIn(0, 255)
                val b = int(3, 128).coerceIn(0, 255)
                if (resume != null) return ret()
                // The tint jumps at once while skipping or when frames is 0 or less.
                val fade = if (skipping || frames <= 0) 0L else Stage.framesToMs(frames)
                setStage { it.copy(tint = (r shl 16) or (g shl 8) or b, tintFadeMs = fade) }
                return effectWait(frames)
            }
            154, 216 -> {
                // Timed sprite ops wait on argument 5, default 15 frames; op 155 below never
                // waits.
                if (resume != null) return ret()
                showSprite(op, args)
                return effectWait(int(5, 15))
            }
            155 -> return showSprite(op, args)
            156, 157, 218 -> {
                if (resume != null) return ret()
                // Removes one character. Only op 156 reads its frame count (argument 2) and waits;
                // ops 157 and 218 fade over 15 frames and return at once.
                val char = int(0)
                val frames = if (op == 156) int(2, 15) else 15
                setStage(
                    if (skipping || frames <= 0) Transition(TransitionKind.CUT, 0)
                    else Transition(TransitionKind.FADE, Stage.framesToMs(frames)),
                ) { s -> s.copy(sprites = s.sprites.filterNot { it.charId == char }) }
                return if (op == 156) effectWait(frames) else ret()
            }
            // bgm
            158, 232 -> {
                val track = int(0)
                val fadeFrames = int(1)
                val volume = int(3, 255)
                // A track of 0 or less stops the BGM, fading over argument 1.
                if (track <= 0) {
                    audio = audio.copy(bgmTrack = 0)
                    events += EngineEvent.StopBgm(Stage.framesToMs(fadeFrames))
                } else {
                    // Tracks 1 to 199 also set global flag track + 100 when that index exists; for
                    // example, track 12 sets gflags[112] = 1.
                    if (track in 1..199 && track + 100 in system.gflags.indices) system.gflags[track + 100] = 1
                    system.bgmFlags += track
                    audio = audio.copy(bgmTrack = track, bgmVolume = volume)
                    // With no matching file, only missingAssets changes, but audio still records
                    // the track.
                    bgmEvent(track, fadeFrames, volume)?.let { events += it }
                }
                return ret()
            }
            159 -> {
                audio = audio.copy(bgmTrack = 0)
                events += EngineEvent.StopBgm(Stage.framesToMs(int(0)))
                return ret()
            }
            160, 161, 162, 163 -> return ret()
            // se
            164 -> {
                // An unknown SE id plays nothing; the volume is argument 1, default 255.
                val name = seName(int(0)) ?: return ret()
                events += EngineEvent.PlaySe(SE_ONESHOT_CHANNEL, name, false, int(1, 255), 0)
                return ret()
            }
            165 -> {
                // Argument 3 chooses looping. Looping sounds are stored per slot so load can
                // restart them, and a one-shot on a slot removes any loop recorded there.
                val slot = int(0)
                val name = seName(int(1)) ?: return ret()
                val loop = int(3) != 0
                val volume = int(4, 255)
                events += EngineEvent.PlaySe(slot, name, loop, volume, Stage.framesToMs(int(2)))
                audio = audio.copy(loops = if (loop) audio.loops + (slot to (name to volume)) else audio.loops - slot)
                return ret()
            }
            166 -> {
                // Stops the slot and forgets its loop, so load won't restart it.
                val slot = int(0)
                events += EngineEvent.StopSe(slot, Stage.framesToMs(int(1)))
                audio = audio.copy(loops = audio.loops - slot)
                return ret()
            }
            167 -> {
                events += EngineEvent.SeVolume(int(0), int(1), Stage.framesToMs(int(2)))
                return ret()
            }
            168, 169 -> return ret()
            // stage / effects
            170 -> { setStage { it.copy(bgRotation = int(0)) }; return ret() }
            171 -> { setStage { it.copy(bgZoom = int(0)) }; return ret() }
            172 -> {
                // An empty name gives null, which clears the foreground. A missing file is still
                // assigned after being recorded; slot 1 or 2 sets that one, and any other slot
                // sets both.
                val file = textArg(args.getOrNull(0)).trim().takeIf { it.isNotEmpty() }
                if (file != null && !assets.exists("grp", file)) missingAssets += "grp/$file"
                val slot = int(1)
                setStage {
                    when (slot) {
                        1 -> it.copy(fg1 = file)
                        2 -> it.copy(fg2 = file)
                        else -> it.copy(fg1 = file, fg2 = file)
                    }
                }
                return ret()
            }
            173, 229 -> { setStage { it.copy(shake = int(0)) }; return ret() }
            174, 230 -> return ret()
            175 -> { setStage { it.copy(shake = 0) }; return ret() }
            176, 177 -> return loadBmp(op, args)
            178, 179, 181, 182, 186, 192 -> return ret()
            // Removes every layer in the slot given by argument 0.
            180 -> { setStage { it.copy(layers = it.layers.filterNot { l -> l.slot == int(0) }) }; return ret() }
            // The layer is visible only when argument 1 is 0.
            183 -> { layer(int(0)) { l -> l.copy(visible = int(1) == 0) }; return ret() }
            184 -> { layer(int(0)) { l -> l.copy(layer = int(1)) }; return ret() }
            185 -> {
                // Each parameter kind is kept in `params`, and a later value replaces an earlier
                // one of the same kind; kind 1 also sets alpha, clamped to 0..255.
                val slot = int(0); val kind = int(1); val value = int(2)
                layer(slot) { l ->
                    l.copy(
                        alpha = if (kind == 1) value.coerceIn(0, 255) else l.alpha,
                        params = l.params + (kind to value),
                    )
                }
                return ret()
            }
            187 -> { layer(int(0)) { l -> l.copy(alpha = int(1).coerceIn(0, 255)) }; return ret() }
            188, 189 -> { layer(int(0)) { l -> l.copy(x = int(1), y = int(2)) }; return ret() }
            190, 191 -> {
                layer(int(0)) { l ->
                    val pct = args.lastOrNull()?.let { LscrVm.toNum(it) } ?: 100.0
                    l.copy(zoom = (pct / 100.0).toFloat().coerceIn(0.01f, 100f))
                }
                return ret()
            }
            // movie / waits
            193 -> {
                if (resume != null) return ret()
                // An empty name, or skipping, returns without a movie; otherwise the movie blocks
                // until movieFinished.
                val movie = textArg(args.getOrNull(0)).trim()
                if (movie.isEmpty() || skipping) return ret()
                events += EngineEvent.PlayMovie(movie)
                return CallOutcome.Block(WaitState.Movie(movie))
            }
            194, 236 -> {
                if (resume != null) return ret()
                val ms = Stage.framesToMs(int(0))
                // Zero frames, or skipping, returns at once.
                return if (ms <= 0 || skipping) ret() else CallOutcome.Block(WaitState.Until(nowMs + ms))
            }
            195 -> { timerBase = nowMs; return ret() }
            196 -> {
                if (resume != null) return ret()
                // Argument 0 is added to the millisecond clock directly: with timerBase 1000 and
                // argument 500 the wait ends at 1500.
                val until = timerBase + int(0)
                return if (nowMs >= until || skipping) ret() else CallOutcome.Block(WaitState.Until(until))
            }
            // ended / flags
            197 -> { vm.end(); return CallOutcome.Block(WaitState.Ended) }
            // Out-of-range reads return 0; op 199 ignores out-of-range writes.
            198 -> return ret(system.gflags.getOrElse(int(0)) { 0 })
            199 -> { if (int(0) in system.gflags.indices) system.gflags[int(0)] = int(1); return ret() }
            // cg records / calendar / time
            201, 202 -> {
                // The key is the letter plus a six-digit arg0 * 10 + arg1, so op 201 with 12 and 3
                // gives "v000123". Argument 2, default 1, adds the key when non-zero and removes
                // it when 0.
                val key = "%c%06d".format(Locale.ROOT, if (op == 201) 'v' else 'h', int(0) * 10 + int(1))
                if (int(2, 1) != 0) system.cgFlags += key else system.cgFlags.remove(key)
                return ret()
            }
            203 -> {
                setStage { it.copy(calendar = CalendarCard(int(0), int(1), int(2))) }
                return ret()
            }
            // Milliseconds since op 195 last ran, cut down to Int.
            204 -> return ret((nowMs - timerBase).toInt())
            205, 238 -> return ret(if (skipping) 1 else 0)
            237 -> {
                // Stops read-only skipping, then reports whether skipping is still on.
                if (skipMode != SkipMode.OFF && !skipUnread && skipMode != SkipMode.ALL) {
                    skipMode = SkipMode.OFF
                }
                return ret(if (skipping) 1 else 0)
            }
            206 -> return ret(if (clickLatch) 1 else 0)
            207 -> {
                // Blocks for one update, after which update resumes it and clears the click latch.
                if (resume != null) return ret()
                return CallOutcome.Block(WaitState.Frame)
            }
            // choices
            208 -> { (args.getOrNull(0) as? Value.Text)?.token?.let(pendingChoiceTokens::add); return ret() }
            209 -> {
                // On resume the chosen index from choose is returned, and the collected tokens are
                // cleared for the next menu.
                if (resume != null) {
                    pendingChoiceTokens.clear()
                    choices = emptyList()
                    return CallOutcome.Ret(Value.I(LscrVm.toInt(resume)))
                }
                val scene = currentScene()
                // Options take their text from the current scene; a missing scene gives empty JP
                // text.
                choices = pendingChoiceTokens.map { token ->
                    ChoiceOption(
                        token,
                        scene?.jp?.rich(token) ?: RichText.EMPTY,
                        scene?.cn?.rich(token),
                    )
                }
                // Read-only skipping stops at a menu, while skip-all keeps running afterwards.
                if (skipMode == SkipMode.READ_ONLY) skipMode = SkipMode.OFF
                return CallOutcome.Block(WaitState.Choice)
            }
            210, 211, 212, 213 -> return ret()
            217 -> return ret()
            // record/system UI + gallery
            219 -> { skipMode = SkipMode.OFF; return ret() }
            220 -> {
                // Non-zero hides the message window.
                setStage { it.copy(hideMessage = int(0) != 0) }
                return ret()
            }
            // Stores argument 0 and always returns 0 to the script.
            221 -> { eroMode = int(0); return ret(0) }
            222 -> return ret(replayMode) // nonzero => gallery replay
            233, 234 -> return ret()
            235 -> return ret()
            else -> {
                // Counts the op, then returns 0 as a no-op.
                unhandledOps[op] = (unhandledOps[op] ?: 0) + 1
                return ret()
            }
        }
    }

    private fun effectWait(frames: Int): CallOutcome {
        // Returns at once when the duration isn't positive or skipping is on; otherwise it blocks
        // until nowMs plus the duration.
        val ms = Stage.framesToMs(frames)
        return if (ms <= 0 || skipping) ret() else CallOutcome.Block(WaitState.Until(nowMs + ms))
    }

    // ---- stage helpers ---------------------------------------------------

    private fun setStage(transition: Transition? = null, f: (StageState) -> StageState) {
        // Without a transition, the old transition and serial carry over; with one, serial goes up
        // by one so the renderer sees it even if the same kind repeats.
        val next = f(stage)
        stage = if (transition != null) next.copy(transition = transition, serial = stage.serial + 1) else next
    }

    private fun layer(slot: Int, f: (BmpLayer) -> BmpLayer) {
        // Only layers already in the slot change; a missing slot leaves the stage as it was and
        // creates no layer.
        setStage { s ->
            s.copy(layers = s.layers.map { if (it.slot == slot) f(it) else it })
        }
    }

    private fun voiceRef(sceneId: Int, line: Int, ch: Int): VoiceRef? {
        // Scene in four digits, line in four and channel in two: (12, 34, 1) gives
        // "0012_0034_01.OGG". A missing file is recorded and gives null.
        val name = "%04d_%04d_%02d.OGG".format(Locale.ROOT, sceneId, line, ch)
        if (assets.audio("VOICE", name) == null) {
            missingAssets += "voice/$name"
            return null
        }
        return VoiceRef(name, ch)
    }

    private fun seName(id: Int): String? {
        // Tries WAV first, then OGG: id 7 checks "SE_0007.WAV" and then "SE_0007.OGG".
        for (ext in listOf("WAV", "OGG")) {
            val n = "SE_%04d.%s".format(Locale.ROOT, id, ext)
            if (assets.audio("SE", n) != null) return n
        }
        missingAssets += "se/SE_%04d".format(Locale.ROOT, id)
        return null
    }

    fun bgmEvent(track: Int, fadeFrames: Int = 0, vol: Int = 255): EngineEvent.PlayBgm? {
        val intro = "BGM_%03d_A.OGG".format(Locale.ROOT, track)
        val loop = "BGM_%03d_B.OGG".format(Locale.ROOT, track)
        val flat = "BGM_%03d.OGG".format(Locale.ROOT, track)
        val fade = Stage.framesToMs(fadeFrames)
        // A split pair needs the B loop part, and the A intro is optional; next comes the single
        // file; with neither, the flat name is recorded and null returned. Track 5 looks for
        // BGM_005_B.OGG first.
        return when {
            assets.audio("BGM", loop) != null ->
                EngineEvent.PlayBgm(track, intro.takeIf { assets.audio("BGM", it) != null }, loop, fade, vol)
            assets.audio("BGM", flat) != null -> EngineEvent.PlayBgm(track, null, flat, fade, vol)
            else -> { missingAssets += "bgm/$flat"; null }
        }
    }

    // ---- picture resolution ---------------------------------------------

    fun backgroundName(x: Int, y: Int, time: Int = stage.timeMode): String? {
        // Falls back to the nearest existing time mode, scanning earlier modes
        // before later ones, then to the mode-less `B<x>00.tga`.
        val t = time.coerceIn(0, 9)
        // For x 12, y 1 and time 3, the modes are tried as 3, 2, 1, 0, then 4 to 9, starting with
        // "B0012133.tga".
        for (mode in (t downTo 0) + (t + 1..9)) {
            val n = "B%04d%d%d.tga".format(Locale.ROOT, x, y, mode)
            if (assets.exists("bak", n)) return n
        }
        return "B%04d00.tga".format(Locale.ROOT, x).takeIf { assets.exists("bak", it) }
    }

    /**
     * Event CG lookup in grp/: tries `<prefix><x:5 digits><y>.tga`, then
     * `<prefix><x:5 digits>0.tga`, then `<prefix><x:6 digits>.tga`.
     */
    fun eventCgName(prefix: Char, x: Int, y: Int): String? {
        val sub = "%c%05d%d.tga".format(Locale.ROOT, prefix, x, y)
        val subLegacy = "%c%05d0.tga".format(Locale.ROOT, prefix, x)
        val plain = "%c%06d.tga".format(Locale.ROOT, prefix, x)
        return listOf(sub, subLegacy, plain).firstOrNull { assets.exists("grp", it) }
    }

    /**
     * Cuts when the duration isn't positive, when skipping or for mode -1. Modes 128 and up use
     * mask "f0" plus the low 7 bits, so mode 0x185 uses "f0005.bmp" and passes bits 0x100, 0x800
     * and 0x1000 as flags; a missing mask falls back to a fade. Mode 1 and modes 11 to 19 fade,
     * and every other mode cuts.
     */
    private fun transitionFor(mode: Int, frames: Int): Transition {
        val ms = Stage.framesToMs(frames)
        return when {
            ms <= 0 || skipping || mode == -1 -> Transition(TransitionKind.CUT, 0)
            mode >= 128 -> {
                val mask = "f0%03d.bmp".format(Locale.ROOT, mode and 0x7f)
                if (assets.exists("grp", mask)) {
                    Transition(
                        TransitionKind.MASK, ms, mask,
                        mode and 0x100 != 0, mode and 0x800 != 0, mode and 0x1000 != 0,
                    )
                } else Transition(TransitionKind.FADE, ms)
            }
            mode == 1 || mode in 11..19 -> Transition(TransitionKind.FADE, ms)
            else -> Transition(TransitionKind.CUT, 0)
        }
    }

    private fun picture(op: Int, args: List<Value>) {
        fun int(i: Int) = args.getOrNull(i)?.let(LscrVm::toInt) ?: 0
        val t = transitionFor(int(0), int(3))
        when {
            // Background ops; 147 and 226 keep the sprites on screen, while 146 and 225 clear
            // them.
            op == 146 || op == 147 || op == 225 || op == 226 -> {
                val x = int(1); val n = int(2)
                val keepSprites = op == 147 || op == 226
                // A negative x applies only the transition and leaves the picture as it was.
                if (x < 0) {
                    setStage(t) { it }
                    return
                }
                val bg = backgroundName(x, n)
                // The missing name is recorded with the current time mode, not with the mode the
                // lookup fell back to.
                if (bg == null) missingAssets += "bak/B%04d%d%d".format(Locale.ROOT, x, n, stage.timeMode)
                // Prefer the background's own .amp table, else the time mode's default table.
                val pairedAmp = bg?.let { it.dropLast(4) + ".amp" }?.takeIf { assets.exists("grp", it) }
                val amp = pairedAmp ?: AmpLut.timeModeDefault(stage.timeMode)?.takeIf { assets.exists("grp", it) }
                // A new background also removes the event CG and every bitmap layer.
                setStage(t) { s ->
                    s.copy(
                        bg = bg,
                        bgDir = "bak",
                        lut = amp,
                        cg = null,
                        sprites = if (keepSprites) s.sprites else emptyList(),
                        layers = emptyList(),
                    )
                }
            }
            else -> {
                // Ops 149 and 228 look up 'h' images, and the other CG ops look up 'v' images.
                val prefix = when (op) {
                    149, 228 -> 'h'
                    else -> 'v'
                }
                val x = int(1); val n = int(2)
                // An x of 0 or less clears the CG.
                val name = if (x > 0) eventCgName(prefix, x, n) else null
                if (x > 0 && name == null) missingAssets += "grp/%c%05d%d".format(Locale.ROOT, prefix, x, n)
                // Records the shown CG by its base name in lowercase, such as "v001234".
                if (name != null) system.cgFlags += name.substringBefore('.').lowercase(Locale.ROOT)
                setStage(t) { it.copy(cg = name, sprites = emptyList()) }
            }
        }
    }

    /**
     * Op 155 has no frame argument and always fades over 15 frames.
     */
    private fun showSprite(op: Int, args: List<Value>): CallOutcome {
        fun int(i: Int, default: Int = 0) = args.getOrNull(i)?.let(LscrVm::toInt) ?: default
        val char = int(0)
        val expression = int(1)
        val position = int(2)
        val timed = op != 155
        val frames = if (timed) int(5, 15) else 15
        // Op 155 has no frame argument, so its scale and bright args sit two positions
        // earlier.
        val scale = int(if (timed) 6 else 4, 256)
        val bright = int(if (timed) 7 else 5, 128)
        val prefix = Stage.CHAR_PREFIX[char]
        val t = if (skipping || frames <= 0) Transition(TransitionKind.CUT, 0)
        else Transition(TransitionKind.FADE, Stage.framesToMs(frames))
        // An unknown character number, or expression 4000, removes the character instead of
        // drawing one.
        if (prefix == null || expression == 4000) {
            setStage(t) { s -> s.copy(sprites = s.sprites.filterNot { it.charId == char }) }
            return ret()
        }
        // The file name is the prefix plus a six-digit expression number.
        val file = "%s%06d.tga".format(Locale.ROOT, prefix, expression)
        if (!assets.exists("char", file)) missingAssets += "char/$file"
        // A character already on screen keeps its draw order; a new one takes the next counter
        // value.
        val order = stage.sprites.firstOrNull { it.charId == char }?.order ?: (++spriteOrder)
        val sprite = SpriteState(char, prefix, expression, position, file, order, scale, bright)
        setStage(t) { s ->
            s.copy(sprites = (s.sprites.filterNot { it.charId == char } + sprite).sortedBy { it.order }.take(8))
        }
        return ret()
    }

    /**
     * The directory comes from argument 5 for op 177 and argument 6 for op 176, with "grp" as the
     * default. An empty file name does nothing; otherwise the layer replaces any in its slot with
     * a fixed 300 ms fade, even when the file is missing.
     */
    private fun loadBmp(op: Int, args: List<Value>): CallOutcome {
        fun int(i: Int) = args.getOrNull(i)?.let(LscrVm::toInt) ?: 0
        val slot = int(0)
        val file = textArg(args.getOrNull(1)).trim()
        val layer = int(2)
        val dir = textArg(args.getOrNull(if (op == 177) 5 else 6)).trim().ifEmpty { "grp" }
        if (file.isEmpty()) return ret()
        if (!assets.exists(dir, file)) missingAssets += "$dir/$file"
        setStage(Transition(TransitionKind.FADE, 300)) { s ->
            s.copy(
                layers = s.layers.filterNot { it.slot == slot } +
                    BmpLayer(slot, file, dir, layer),
            )
        }
        return ret()
    }

    companion object {
        /**
         * Most backlog entries kept while running; BACKLOG_SAVE is how many of the newest a save
         * stores.
         */
        const val BACKLOG_MAX = 500
        const val BACKLOG_SAVE = 200
    }
}
