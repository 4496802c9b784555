package com.syvotia.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvotia.android.ai.AiLearningController
import com.syvotia.android.bridge.RenderBackend
import com.syvotia.android.bridge.RenderBackends
import com.syvotia.android.data.AssetCandidate
import com.syvotia.android.data.AssetLocator
import com.syvotia.android.data.ImportProgress
import com.syvotia.android.data.SafImporter
import com.syvotia.android.data.SaveStore
import com.syvotia.android.data.Settings
import com.syvotia.android.data.SettingsStore
import com.syvotia.android.data.SlotMeta
import com.syvotia.android.game.GameSession
import com.syvotia.android.ui.ConfigCategory
import com.syvotia.android.update.UpdateController
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.engine.Wa2Engine
import com.syvotia.core.update.AgentFeedbackHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Top-level UI state. Owns the heavy engine/backend (created lazily, kept alive while assets stay
 * valid), the current game session(s), settings and import state. UI observes Compose state.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val settingsStore = SettingsStore(File(app.filesDir, "settings.json"))
    private val feedbackPrefs = app.getSharedPreferences("syvotia_agent_feedback", Context.MODE_PRIVATE)
    val saves = SaveStore(File(app.filesDir, "saves"))
    private val systemFile = File(app.filesDir, "system.json")

    // ---- observable state ----
    var settings: Settings by mutableStateOf(loadInitialSettings()); private set

    /** Which ⚙ tab the config modal opens on next (set before switching to Screen.Config). */
    var initialConfigCategory by mutableStateOf(ConfigCategory.ALL)
    /** Explicit in-game navigation stack (start at Title). UI renders its top; back pops it. */
    val backStack = mutableStateListOf<Screen>(Screen.Title)
    val screen: Screen get() = backStack.last()
    var assetRoot: File? by mutableStateOf(null); private set
    var candidates: List<AssetCandidate> by mutableStateOf(emptyList()); private set
    var importProgress: ImportProgress? by mutableStateOf(null); internal set
    var busy: String? by mutableStateOf(null); private set  // null = idle; text = what's loading
    var error: String? by mutableStateOf(null)
    var session: GameSession? by mutableStateOf(null); private set
    /** AI learning controller, shared by the UI. */
    val ai = AiLearningController(File(app.filesDir, "ai_cache"), { settings }, viewModelScope)
    /** In-app update checker. */
    val update = UpdateController(app, viewModelScope, customUpdateUrl = { settings.customUpdateUrl })

    private var engine: Wa2Engine? = null
    private var backend: RenderBackend? = null
    private var importJob: Job? = null
    private var scanJob: Job? = null
    private val ctx get() = getApplication<Application>()

    /** Newest save to continue from; backs the title's continue entry. */
    var latestContinuable: SlotMeta? by mutableStateOf(null); internal set
    /**
     * Waits for the given job (such as an auto save) before reading, so the continue entry can
     * include that save. A failing read shows no continue entry instead of an error.
     */
    fun refreshContinuable(after: Job? = null) {
        viewModelScope.launch {
            after?.join()
            latestContinuable = runCatching { saves.latestContinuable() }.getOrNull()
        }
    }
    init {
        rescanAssets()
        refreshContinuable()
    }
    fun continueLatest() { latestContinuable?.let { loadGame(it.slot) } }

    // ---- navigation ----
    fun navigate(s: Screen) { backStack.add(s) }
    /** Pop one level; returns false at the root (caller such as BackHandler then allows default exit). */
    fun back(): Boolean = if (backStack.size > 1) { backStack.removeAt(backStack.size - 1); true } else false
    private fun resetTo(s: Screen) { backStack.clear(); backStack.add(s) }
    /** Open the ⚙ config modal, optionally focused on a tab. */
    fun openConfig(category: ConfigCategory = ConfigCategory.ALL) {
        initialConfigCategory = category
        navigate(Screen.Config)
    }

    /**
     * Reconciles the feedback email between settings.json and the shared preference. settings.json
     * wins, except that a blank value there is filled from a non-blank cached one and written
     * back. Otherwise a differing preference is overwritten, so both stores agree after startup.
     */
    private fun loadInitialSettings(): Settings {
        var loaded = settingsStore.load()
        val cached = feedbackPrefs.getString(AGENT_FEEDBACK_PREF, "")
            ?.let { AgentFeedbackHelper.normalizeEmail(it) }
            .orEmpty()
        if (loaded.agentFeedbackEmail.isEmpty() && cached.isNotEmpty()) {
            loaded = loaded.copy(agentFeedbackEmail = cached)
            settingsStore.save(loaded)
        } else if (loaded.agentFeedbackEmail != cached) {
            feedbackPrefs.edit().putString(AGENT_FEEDBACK_PREF, loaded.agentFeedbackEmail).apply()
        }
        return loaded
    }

    // ---- settings / assets ----
    fun updateSettings(f: (Settings) -> Settings) {
        var next = f(settings)
        val normalizedFeedback = AgentFeedbackHelper.normalizeEmail(next.agentFeedbackEmail)
        if (normalizedFeedback != next.agentFeedbackEmail) {
            next = next.copy(agentFeedbackEmail = normalizedFeedback)
        }
        // The email is normalized before this comparison, so an edit that normalizes to the
        // current value writes nothing and re-applies no volumes.
        if (next == settings) return
        val feedbackChanged = next.agentFeedbackEmail != settings.agentFeedbackEmail
        settings = next
        settingsStore.save(next)
        if (feedbackChanged) {
            feedbackPrefs.edit().putString(AGENT_FEEDBACK_PREF, next.agentFeedbackEmail).apply()
        }
        // Live volume apply to an active session.
        session?.audio?.setVolumes(next.bgmVolume / 100f, next.seVolume / 100f, next.voiceVolume / 100f)
    }

    fun rescanAssets() {
        // The newest scan wins: an older one still running would put back a stale root.
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            val c = withContext(Dispatchers.IO) { AssetLocator.candidates(ctx, settings) }
            candidates = c
            val chosen = c.firstOrNull { it.valid }?.dir
            // The first valid candidate wins. The comparison uses absolute paths, and a null root
            // counts as a change when a valid root appears or disappears. Closing the engine also
            // ends the running session.
            if (chosen?.absolutePath != assetRoot?.absolutePath) {
                closeEngine()              // asset root changed → rebuild lazily on next game start
                assetRoot = chosen
            }
        }
    }

    fun useCustomPath(path: String) {
        // A blank or whitespace-only path is stored as null.
        updateSettings { it.copy(assetPath = path.trim().ifEmpty { null }) }
        rescanAssets()
    }

    // ---- import ----
    fun startImport(uri: Uri) {
        try {
            ctx.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Throwable) { /* persisting the grant is optional; the copy still runs */ }
        updateSettings { it.copy(importTreeUri = uri.toString()) }
        // Only one import runs at a time, so an older copy cannot keep writing importProgress.
        importJob?.cancel()
        importJob = viewModelScope.launch {
            val dest = AssetLocator.importDir(ctx)
            val importer = SafImporter(ctx)
            // Progress callbacks are posted to the main thread. The importer's return value
            // becomes the final state.
            importProgress = importer.import(uri, dest) { p -> viewModelScope.launch(Dispatchers.Main) { importProgress = p } }
            if (importProgress?.phase == ImportProgress.Phase.DONE) {
                // A valid game has script.pak & ck-gal.pak at the picked root.
                if (!AssetLocator.isValid(dest)) {
                    importProgress = importProgress?.copy(
                        phase = ImportProgress.Phase.FAILED,
                        message = "复制完成，但未找到 script.pak / ck-gal.pak。请选择游戏根目录。" +
                            "Copied, but no script.pak/ck-gal.pak found — pick the game's root folder.")
                }
                rescanAssets()
            }
        }
    }

    /** Resume copying the previously chosen tree. */
    fun resumeImport() { settings.importTreeUri?.let { startImport(Uri.parse(it)) } }
    fun cancelImport() { importJob?.cancel(); importJob = null }

    // ---- game sessions ----
    private suspend fun ensureEngine(): Wa2Engine? {
        // The engine is built once per asset root and reused by every session until closeEngine.
        engine?.let { return it }
        val root = assetRoot ?: return null
        val e = withContext(Dispatchers.IO) {
            Wa2Engine(Wa2Assets(root)).also { e ->
                // Restore persistent system state before the engine is used.
                if (systemFile.isFile) runCatching { e.system.loadJson(systemFile.readText()) }
            }
        }
        engine = e
        val b = RenderBackends.create(ctx, e); backend = b
        // A failed preload does not block starting the game.
        runCatching { b.preload() }
        return e
    }

    private suspend fun newSession(): GameSession? {
        val e = ensureEngine() ?: run { error = "未找到游戏资源 Assets not found"; return null }
        ai.close(session)   // drop any leftover 鉴赏 state from the previous session
        session?.dispose()
        // backend is set together with engine in ensureEngine and cleared with it in closeEngine,
        // so it is present whenever ensureEngine returned an engine.
        val gs = GameSession(e, backend!!, saves, systemFile, viewModelScope) { settings }
        gs.audio.setVolumes(settings.bgmVolume / 100f, settings.seVolume / 100f, settings.voiceVolume / 100f)
        session = gs
        return gs
    }

    fun startGame(scene: String) {
        // Ignores requests while another load runs, so repeated taps cannot create competing
        // sessions.
        if (busy != null) return
        viewModelScope.launch {
            busy = "载入中… Loading…"
            runCatching {
                newSession()?.let { s ->
                    if (s.startNew(scene)) { resetTo(Screen.Title); navigate(Screen.Game) }
                    else error = "无法开始场景 Cannot start scene $scene"
                }
            }.onFailure { error = "启动失败 Start failed: ${it.message}" }
            busy = null
        }
    }

    fun loadGame(slot: Int) {
        if (busy != null) return
        viewModelScope.launch {
            busy = "载入中… Loading…"
            runCatching {
                val data = saves.read(slot)
                if (data == null) {
                    error = "存档损坏 Save unreadable"
                } else {
                    newSession()?.let { s -> s.loadData(data); resetTo(Screen.Title); navigate(Screen.Game) }
                }
            }.onFailure { error = "读档失败 Load failed: ${it.message}" }
            busy = null
        }
    }

    /**
     * Start the scene replay [slotNumber], using [fallbackScript] when given. Reuses the normal
     * session lifecycle.
     */
    fun startReplay(slotNumber: Int, fallbackScript: String? = null) {
        if (busy != null) return
        viewModelScope.launch {
            busy = "载入回想… Loading replay…"
            runCatching {
                newSession()?.let { s ->
                    if (s.startReplay(slotNumber, fallbackScript)) {
                        // The stack is not reset here, so the scene replay screen stays underneath
                        // for exitToTitle to return to.
                        if (backStack.lastOrNull() != Screen.Game) navigate(Screen.Game)
                    } else error = "无法开始回想 Cannot start replay #$slotNumber"
                }
            }.onFailure { error = "启动失败 Start failed: ${it.message}" }
            busy = null
        }
    }

    /**
     * Leave the running game, optionally starting an auto save first, and go back to the title
     * (or to the scene replay screen after a replay).
     */
    fun exitToTitle(autoSave: Boolean = false) {
        ai.close(session)   // release any loaded 鉴赏 model + state before tearing the session down
        // The auto save is started before the session is disposed. Its job is handed to
        // refreshContinuable below so the title picks up the new save.
        val save = if (autoSave) session?.autoSave(true) else null
        val fullReplay = session?.inReplayMode == true
        session?.dispose()
        session = null
        // After a replay, the stack pops back to the scene replay screen but never below the root.
        // Otherwise the stack restarts at the title.
        if (fullReplay && backStack.contains(Screen.SceneReplay)) {
            while (backStack.size > 1 && backStack.last() != Screen.SceneReplay) {
                backStack.removeAt(backStack.lastIndex)
            }
        } else {
            resetTo(Screen.Title)
        }
        refreshContinuable(after = save)
    }

    fun trimMemory() { backend?.trimMemory() }

    /** Persistent system state of the running engine, or one loaded from disk when there is none. */
    fun currentSystemData(): SystemData = (engine?.system ?: SystemData().also {
        if (systemFile.isFile) runCatching { it.loadJson(systemFile.readText()) }
    })

    /**
     * The session is disposed before the backend and assets it uses are released.
     */
    private fun closeEngine() {
        ai.close(session)
        session?.dispose(); session = null
        backend?.release(); backend = null
        engine?.assets?.close(); engine = null
    }

    override fun onCleared() {
        update.cancelDownload()
        ai.packs.close()
        closeEngine()
        super.onCleared()
    }

    private companion object {
        const val AGENT_FEEDBACK_PREF = "agent_feedback_email"
    }
}
