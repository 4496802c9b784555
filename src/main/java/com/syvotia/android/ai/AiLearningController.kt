/*
 * Runs a sentence-explanation panel over a game session. It turns the current dialogue line into
 * an explain request and answers it from the local cache, then the installed offline pack, then
 * the online client. It also keeps the notebook and starred items up to date. Compose state fields
 * such as breakdown, notebookOpen, the revision counters and the prefetch counters are what the UI
 * reads. Coroutines on the injected scope do disk and network work on io and write results back
 * only while breakdown still holds the same state object. One explain job and one follow-up job
 * are tracked at a time, each paired with a CancelToken; line changes feed onLineChanged, which
 * reopens the panel after advancing and queues debounced background prefetch.
 */
package com.syvotia.android.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvotia.android.data.Settings
import com.syvotia.android.game.GameSession
import com.syvotia.android.game.Overlay
import com.syvotia.android.ui.sceneLabel
import com.syvotia.core.ai.AiConnectionTestResult
import com.syvotia.core.ai.AiEndpoints
import com.syvotia.core.ai.AiErrorCode
import com.syvotia.core.ai.AiException
import com.syvotia.core.ai.AiPackDownloader
import com.syvotia.core.ai.AiPackEndpointConfig
import com.syvotia.core.ai.AiPersonaSettings
import com.syvotia.core.ai.AiProviderSettings
import com.syvotia.core.ai.AiSampleExplanation
import com.syvotia.core.ai.CacheStats
import com.syvotia.core.ai.CancelToken
import com.syvotia.core.ai.ExplainCache
import com.syvotia.core.ai.ExplainRequest
import com.syvotia.core.ai.FollowUpMessage
import com.syvotia.core.ai.GeminiAiClient
import com.syvotia.core.ai.GrammarPoint
import com.syvotia.core.ai.JpSentence
import com.syvotia.core.ai.NotebookSentenceEntry
import com.syvotia.core.ai.NotebookStore
import com.syvotia.core.ai.OfflineAiPack
import com.syvotia.core.ai.OfflineExplainer
import com.syvotia.core.ai.SemanticChunk
import com.syvotia.core.ai.SentenceExplanation
import com.syvotia.core.ai.StarredGrammar
import com.syvotia.core.ai.StarredVocab
import com.syvotia.core.ai.VocabEntry
import com.syvotia.core.ai.formatContextLine
import com.syvotia.core.engine.DialogueLine
import com.syvotia.core.engine.LineRef
import com.syvotia.core.engine.VoiceRef
import com.syvotia.core.text.BilingualTextDecoder
import com.syvotia.core.text.TextLang
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * AI 学习控制器：在游戏画面上叠加一层日语句子解读，并管理笔记本收藏、离线解读包、后台预取与追问。
 */
class AiLearningController(
    cacheDir: File,
    private val settings: () -> Settings,
    private val scope: CoroutineScope,
    /** 注入点（测试用）。默认 `{ GeminiAiClient(it) }`。 */
    clientFactory: (() -> AiProviderSettings) -> GeminiAiClient = { GeminiAiClient(it) },
    /** 注入点（测试用）。默认 [Dispatchers.IO]。 */
    internal val io: CoroutineDispatcher = Dispatchers.IO,
    /** 注入点（测试用）。默认 [System.currentTimeMillis]。 */
    private val now: () -> Long = System::currentTimeMillis,
    private val prefetchDebounceMs: Long = PREFETCH_DEBOUNCE_MS,
    packDownloader: AiPackDownloader = AiPackDownloader(),
    packEndpoint: () -> AiPackEndpointConfig = { AiPackEndpointConfig.fromUpdateUrl(settings().customUpdateUrl) },
) {
    // Pure helpers and constants, usable without a controller instance.
    companion object {
        const val PACK_FOLLOW_UP_NOTICE = "离线解读包不含实时对话模型；配置 API Key 后可继续追问"
        const val PACK_REGENERATE_NOTICE = "当前为离线解读包模式；配置 API Key 后可在线重新生成"
        /**
         * Milliseconds a queued prefetch waits before running; a newer line within this window
         * replaces the queued one.
         */
        const val PREFETCH_DEBOUNCE_MS = 600L

        /** 每次 [open] 后，自动预取继续覆盖的后续行数。 */
        const val STUDY_BURST_LINES = 10

        /**
         * Converts one dialogue line plus its preceding lines into an ExplainRequest, decoding
         * rich text and speaker names with the given decoder.
         */
        fun buildRequest(
            decoder: BilingualTextDecoder,
            scene: String,
            line: DialogueLine,
            contextLines: List<DialogueLine>,
            focusCharIndex: Int?,
            persona: AiPersonaSettings,
            forceRefresh: Boolean = false,
        ): ExplainRequest {
            val sentence = JpSentence.fromRich(line.jp, decoder)
            // Each context line is formatted with its speaker; results that come out blank are
            // dropped, so empty lines do not take up context slots.
            val context = contextLines
                .map { formatContextLine(JpSentence.speaker(it.speakerJp, decoder, TextLang.JP), JpSentence.fromRich(it.jp, decoder).text) }
                .filter { it.isNotBlank() }
            // The focus index is clamped into the sentence, so with a 5-character sentence a focus
            // of 9 becomes 4. An empty sentence yields null, because coerceIn(0, -1) would throw.
            val focus = focusCharIndex
                ?.takeIf { sentence.text.isNotEmpty() }
                ?.coerceIn(0, sentence.text.length - 1)
            // Arguments are positional and must keep the ExplainRequest constructor order;
            // forceRefresh goes last.
            return ExplainRequest(
                sentence.text,
                context,
                JpSentence.speaker(line.speakerJp, decoder, TextLang.JP),
                JpSentence.speaker(line.speakerCn, decoder, TextLang.CN),
                JpSentence.officialCn(line.cn, decoder),
                "WHITE ALBUM 2 · " + sceneLabel(scene),
                focus,
                sentence.scriptRuby,
                persona,
                forceRefresh,
            )
        }

        /**
         * Maps each error code to a user-facing message. The when has no else branch, so a new
         * code must be added here before it compiles.
         */
        fun errorText(code: AiErrorCode): String = when (code) {
            AiErrorCode.NOT_CONFIGURED -> "尚未配置 AI 服务 (Gemini / Vertex AI)"
            AiErrorCode.AUTH -> "密钥无效或未授权"
            AiErrorCode.QUOTA -> "配额不足 / 请求过于频繁"
            AiErrorCode.TIMEOUT -> "请求超时"
            AiErrorCode.NETWORK -> "网络错误：请检查网络或自定义服务器地址"
            AiErrorCode.INVALID_ARGUMENT -> "请求参数无效：检查模型名 / 服务器地址 / 请求头"
            AiErrorCode.NOT_FOUND -> "模型不存在：检查模型名"
            AiErrorCode.SAFETY -> "内容被安全策略拦截"
            AiErrorCode.INVALID_RESPONSE -> "模型返回了无法解析的内容"
            AiErrorCode.CANCELLED -> "已取消"
        }
    }

    // Explanation cache stored under cacheDir; the notebook and pack folders sit beside it when
    // cacheDir is named ai_cache.
    val cache: ExplainCache = ExplainCache(cacheDir)

    /** 用户笔记本（与 AI 缓存同根目录）。 */
    val notebook: NotebookStore = NotebookStore(
        if (cacheDir.name == "ai_cache" && cacheDir.parentFile != null) File(cacheDir.parentFile, "notebook") else File(cacheDir, "notebook")
    )

    /** 离线解读包；安装或替换后递增 [offlinePackRevision]。 */
    @Volatile
    var offlinePack: OfflineAiPack? = null
        private set

    // Compose-observable counter that the UI reads to notice pack changes; offlinePack itself is a
    // volatile plain field so io threads can read it.
    var offlinePackRevision by mutableIntStateOf(0)
        private set

    /** 离线解读包的下载与安装。 */
    val packs: AiPackController = AiPackController(
        if (cacheDir.name == "ai_cache" && cacheDir.parentFile != null) File(cacheDir.parentFile, "ai_pack") else File(cacheDir, "ai_pack"),
        scope,
        packDownloader,
        io,
        packEndpoint,
    ) { pack -> installOfflinePack(pack) }

    /** AI 客户端；设置取自当前 AI 配置。 */
    internal val client: GeminiAiClient = clientFactory { settings().ai }

    /** 与 [client] 同一注入点；供 [testConnection] 为草稿配置临时构建客户端。 */
    internal val testClientFactory: (() -> AiProviderSettings) -> GeminiAiClient = clientFactory

    // State of the open panel, or null when closed. Launched coroutines compare it by identity to
    // discard results for a panel that was replaced.
    var breakdown by mutableStateOf<AiBreakdownState?>(null)
        internal set
    // Whether the notebook screen is shown; openFromNotebook clears it and close sets it again for
    // panels opened from the notebook.
    var notebookOpen by mutableStateOf(false)
    // Bumped after every notebook change. The is*Starred readers touch it so Compose recomposes
    // when stars change.
    var notebookRevision by mutableIntStateOf(0)
        internal set

    // Imports the cache on io, then bumps the revision on the scope so notebook views reload what
    // was imported.
    init {
        scope.launch {
            withContext(io) { importCacheIfEmpty(this@AiLearningController, cacheDir) }
            notebookRevision++
        }
    }

    // Guards testConnection against overlapping runs and tells the UI a test is in progress.
    var testing by mutableStateOf(false)
        private set
    var testResult by mutableStateOf<AiConnectionTestResult?>(null)
    var cacheStats by mutableStateOf<CacheStats?>(null)
        private set

    /** 按缓存键合并同时进行的解读请求。 */
    val inFlight = ConcurrentHashMap<String, Deferred<SentenceExplanation>>()

    // Set to STUDY_BURST_LINES on each open and decremented once per new line in onLineChanged;
    // prefetch is considered only while it is above zero.
    var remainingBurstLines by mutableIntStateOf(0)
        internal set
    // Counts every prefetch started by this controller and is never reset, unlike dailyCount.
    var prefetchedCount by mutableIntStateOf(0)
        private set
    // Counts foreground explanations that a prefetch had already cached or was still fetching.
    var prefetchHitCount by mutableIntStateOf(0)
        private set

    // prefetchedKeys records the keys prefetch started; hitCountedKeys makes sure each key adds to
    // prefetchHitCount at most once.
    private val prefetchedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val hitCountedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // Day number since the epoch, in UTC, of the current daily quota; -1 forces a reset on the
    // first check.
    private var dailyEpochDay = -1L
    private var dailyCount = 0

    // The running prefetch request. A queued prefetch joins it first, so at most one prefetch
    // fetch runs at a time.
    private var activePrefetchJob: Job? = null
    private var queuedPrefetchJob: Job? = null
    private var queuedPrefetchToken: CancelToken? = null
    // Default session for calls that omit one; set by open, openNotebook and onLineChanged.
    private var activeSession: GameSession? = null
    private var observedSession: GameSession? = null
    private var sessionObserverJob: Job? = null
    private var explainJob: Job? = null
    private var explainToken: CancelToken? = null
    private var followJob: Job? = null
    private var followToken: CancelToken? = null
    // lastOpenedRef is the line the panel last showed or was advancing from; lastSeenLineRef stops
    // onLineChanged from handling the same line twice.
    private var lastOpenedRef: LineRef? = null
    private var lastSeenLineRef: LineRef? = null

    /** 为 true 时，下一行出现后自动重新打开解读面板。 */
    var pendingReopenOnNextLine = false

    /** 安装（或热切换）离线解读包。 */
    fun installOfflinePack(pack: OfflineAiPack?) {
        // The field is written right away so io work sees the new pack; the counter is bumped from
        // the scope because it is Compose state.
        offlinePack = pack
        scope.launch { offlinePackRevision++ }
    }

    /**
     * Reads the installed offline pack from disk when none is open and no download or check is
     * running (the AI settings call this when they open).
     */
    suspend fun ensureOfflinePacks() {
        // Skips loading when a pack is already installed or the pack controller is busy, so it
        // never races a download or check.
        if (!packs.isInstalled && !packs.busy) packs.loadInstalled()
    }

    // False whenever no pack is installed.
    fun offlinePackCovers(scene: String?, token: Int?, sentence: String): Boolean =
        offlinePack?.contains(scene, token, sentence) == true

    // Resolved from settings on every read, so a persona change applies to the next request.
    val persona: AiPersonaSettings
        get() {
            val current = settings()
            return AiPersonaSettings.resolve(current.aiPersonaId, current.aiCustomPersonaName, current.aiCustomPersonaSoul)
        }

    val personas: List<AiPersonaSettings>
        get() {
            val current = settings()
            // The two built-in personas followed by the custom one built from the current
            // settings.
            return listOf(
                AiPersonaSettings.KAZUSA,
                AiPersonaSettings.SETSUNA,
                AiPersonaSettings.custom(current.aiCustomPersonaName, current.aiCustomPersonaSoul),
            )
        }

    val isConfigured: Boolean get() = settings().ai.isConfigured

    // Adds up to three preceding lines as context; if contextBefore throws, the request is built
    // with empty context instead of failing.
    fun buildRequest(
        session: GameSession,
        line: DialogueLine,
        focusCharIndex: Int? = null,
        persona: AiPersonaSettings = this.persona,
        forceRefresh: Boolean = false,
    ): ExplainRequest = Companion.buildRequest(
        session.engine.decoder,
        session.engine.scene,
        line,
        runCatching { session.contextBefore(line, 3) }.getOrDefault(emptyList()),
        focusCharIndex,
        persona,
        forceRefresh,
    )

    fun open(
        session: GameSession,
        line: DialogueLine,
        focusCharIndex: Int?,
        returnTo: Overlay = session.overlay,
        slideIn: Boolean = true,
    ) {
        val decoder = session.engine.decoder
        val sentence = JpSentence.fromRich(line.jp, decoder)
        // A line with no Japanese text only shows a toast and leaves the current panel and jobs
        // untouched.
        if (sentence.text.isBlank()) {
            session.toast = "这一行没有日文 No Japanese text"
            return
        }
        val req = buildRequest(session, line, focusCharIndex, persona, false)
        // Cancels the previous explain and follow-up before the new state replaces breakdown, so
        // old jobs cannot overwrite it.
        cancelRequests()
        activeSession = session
        // Starts the line observer for this session unless it is already running for it.
        ensureSessionObserver(session)
        lastOpenedRef = line.ref
        lastSeenLineRef = line.ref
        // Each open restarts the prefetch burst for the next lines.
        remainingBurstLines = STUDY_BURST_LINES
        // 从面板内部跳转时沿用原来的返回层。
        val back = if (returnTo == Overlay.AI) breakdown?.returnTo ?: Overlay.NONE else returnTo
        val st = AiBreakdownState(
            line,
            sentence,
            req.speakerJp,
            req.speakerCn,
            req.officialCnTranslation,
            req.contextBefore,
            req.sceneHint ?: ("WHITE ALBUM 2 · " + sceneLabel(session.engine.scene)),
            line.ref.voice,
            back,
            slideIn = slideIn,
        )
        // Stores the clamped focus from the request, not the raw argument.
        st.focusCharIndex = req.focusCharIndex
        breakdown = st
        // The overlay changes only when there is nothing to return to; otherwise the panel is
        // shown over the existing overlay.
        if (back == Overlay.NONE) session.overlay = Overlay.AI
        // Fills the new state through cache, pack or network.
        explain()
    }

    /** 打开内置示例解读（不联网）。 */
    fun openSample(session: GameSession?) {
        // Keeps the existing panel's return layer if there is one; otherwise uses the session
        // overlay unless that is already AI.
        val returnTo = breakdown?.returnTo
            ?: session?.overlay?.takeIf { it != Overlay.AI }
            ?: Overlay.NONE
        cancelRequests()
        val sampleJp = "「……あ、雪だね。今年の冬も、きっと寒くなるね」"
        val st = AiBreakdownState(
            null,
            JpSentence.ofText(sampleJp),
            "雪菜",
            "雪菜",
            "「……啊，下雪了呢。今年的冬天，好像也会很冷吧。」",
            AiSampleExplanation.request().contextBefore,
            "WHITE ALBUM 2 · 示例 Sample",
            null,
            returnTo,
            isSample = true,
        )
        // The sample explanation is built locally with the current time, so no network or cache is
        // involved.
        val expl = AiSampleExplanation.build(now())
        st.status = AiStatus.Ready(expl)
        st.focusCharIndex = sampleJp.indexOf('雪')
        breakdown = st
        if (session != null && returnTo == Overlay.NONE) session.overlay = Overlay.AI
        // Loads the sample's follow-up thread on io and applies it only if the sample panel is
        // still the one shown.
        scope.launch {
            val th = withContext(io) { loadSampleThread(this@AiLearningController, expl) }
            if (breakdown == st) st.thread = th
        }
    }

    /** 改为显示本地离线分段。 */
    fun showOffline() {
        // Replaces whatever is shown with the local segmentation and clears any follow-up error;
        // requests in flight are cancelled first.
        val st = breakdown ?: return
        cancelRequests()
        st.followUpError = null
        st.status = AiStatus.Ready(OfflineExplainer.build(st.request(persona, false), now()))
    }

    // Closes the panel. A panel opened from the notebook returns to the notebook and leaves the
    // game overlay alone.
    fun close(session: GameSession? = activeSession) {
        cancelRequests()
        val st = breakdown
        breakdown = null
        if (st != null && st.returnToNotebook) {
            notebookOpen = true
            return
        }
        if (session != null && session.overlay == Overlay.AI) {
            // Restores the saved overlay, never AI itself, and only when the session is still
            // showing the AI overlay.
            session.overlay = st?.returnTo?.takeIf { it != Overlay.AI } ?: Overlay.NONE
        }
    }

    // Bumps the revision so the notebook reloads its lists when it opens.
    fun openNotebook(session: GameSession? = activeSession) {
        if (session != null) activeSession = session
        notebookRevision++
        notebookOpen = true
    }

    // Drops the AI overlay only when no panel remains to show under it.
    fun closeNotebook(session: GameSession? = activeSession) {
        notebookOpen = false
        val s = session ?: activeSession
        if (s != null && breakdown == null && s.overlay == Overlay.AI) s.overlay = Overlay.NONE
    }

    // Looks up the explanation in the notebook, then the cache, and returns false without changing
    // anything if neither has it.
    fun openFromNotebook(entry: NotebookSentenceEntry, session: GameSession? = activeSession): Boolean {
        val expl = notebook.loadExplanation(entry.explanationId) ?: cache.get(entry.explanationId) ?: return false
        val s = session ?: activeSession
        val returnTo = breakdown?.returnTo
            ?: s?.overlay?.takeIf { it != Overlay.AI }
            ?: Overlay.NONE
        cancelRequests()
        val st = AiBreakdownState(
            null,
            JpSentence.ofText(expl.sentence),
            expl.speakerJp ?: entry.speakerJp,
            expl.speakerCn ?: entry.speakerCn,
            expl.officialCnTranslation ?: entry.officialCn,
            emptyList(),
            if (entry.scene > 0) "WHITE ALBUM 2 · " + sceneLabel(entry.scene.toString()) else "WHITE ALBUM 2 · 笔记本",
            entry.voiceRef,
            returnTo,
            returnToNotebook = true,
        )
        st.status = AiStatus.Ready(expl)
        // Uses the notebook thread, falling back to the cache thread; a cache read that fails
        // counts as empty.
        st.thread = notebook.loadThread(entry.explanationId).ifEmpty {
            runCatching { cache.thread(entry.explanationId) }.getOrDefault(emptyList())
        }
        // The notebook is hidden while the panel is open; close reopens it because
        // returnToNotebook is true.
        notebookOpen = false
        breakdown = st
        if (s != null && returnTo == Overlay.NONE) s.overlay = Overlay.AI
        return true
    }

    // Returns false when there is no voice or no session; otherwise replays through the session's
    // audio.
    fun replayVoice(voiceRef: VoiceRef?, session: GameSession? = activeSession): Boolean {
        if (voiceRef == null) return false
        val s = session ?: activeSession ?: return false
        s.audio.replayVoice(voiceRef)
        return true
    }

    /** 收藏前确保该句已记入笔记本（离线分段不记录）。 */
    internal fun ensureRecordedForStar(st: AiBreakdownState?, expl: SentenceExplanation?) {
        // Explanations with model "offline" come from the local segmenter and are never recorded.
        // An id already in the notebook is not recorded again.
        if (expl == null || expl.model == "offline") return
        if (notebook.sentences().any { it.explanationId == expl.id }) return
        // A failed write is ignored so the star toggle still goes through.
        runCatching { notebook.recordSentence(st?.cursorRef, expl, now()) }
    }

    fun isSentenceStarred(sentenceId: String): Boolean {
        // The revision is read only to subscribe Compose to star changes.
        notebookRevision // 读取以便收藏变化时重组
        return notebook.isSentenceStarred(sentenceId)
    }

    // Records the shown sentence first when it is the one being starred, so the star refers to a
    // notebook entry.
    fun toggleSentenceStar(sentenceId: String? = breakdown?.explanation?.id): Boolean {
        if (sentenceId == null) return false
        val st = breakdown
        if (st?.explanation?.id == sentenceId) ensureRecordedForStar(st, st?.explanation)
        val starred = notebook.toggleSentenceStar(sentenceId)
        notebookRevision++
        return starred
    }

    fun isVocabStarred(vocab: VocabEntry): Boolean {
        notebookRevision // 读取以便收藏变化时重组
        // Vocab stars are keyed by lemma, falling back to surface when the lemma is blank.
        return notebook.isVocabStarred(vocab.lemma.ifBlank { vocab.surface })
    }

    fun toggleVocabStar(vocab: VocabEntry, expl: SentenceExplanation? = breakdown?.explanation): Boolean {
        if (expl == null) return false
        val st = breakdown
        if (st?.explanation?.id == expl.id) ensureRecordedForStar(st, expl)
        val starred = notebook.toggleVocabStar(vocab, expl, st?.cursorRef, now())
        notebookRevision++
        return starred
    }

    // Overload for toggling items listed in the notebook, which have no panel sentence attached.
    fun toggleVocabStar(item: StarredVocab): Boolean {
        val starred = notebook.toggleVocabStar(item, now())
        notebookRevision++
        return starred
    }

    fun isGrammarStarred(grammar: GrammarPoint): Boolean {
        notebookRevision // 读取以便收藏变化时重组
        return notebook.isGrammarStarred(grammar.pattern)
    }

    fun toggleGrammarStar(grammar: GrammarPoint, expl: SentenceExplanation? = breakdown?.explanation): Boolean {
        if (expl == null) return false
        val st = breakdown
        if (st?.explanation?.id == expl.id) ensureRecordedForStar(st, expl)
        val starred = notebook.toggleGrammarStar(grammar, expl, st?.cursorRef, now())
        notebookRevision++
        return starred
    }

    fun toggleGrammarStar(item: StarredGrammar): Boolean {
        val starred = notebook.toggleGrammarStar(item, now())
        notebookRevision++
        return starred
    }

    // Uses lastIndexOf, so a line that repeats in the backlog resolves to its latest occurrence;
    // index 0 has nothing before it.
    fun canPrev(session: GameSession? = activeSession): Boolean {
        if (session == null) return false
        val st = breakdown ?: return false
        if (st.isSample) return false
        val ref = st.cursorRef ?: return false
        return session.backlog().lastIndexOf(ref) > 0
    }

    // Next is possible while a later backlog entry exists, or when at the live line and the story
    // can advance without a choice, movie or ending.
    fun canNext(session: GameSession? = activeSession): Boolean {
        if (session == null) return false
        val st = breakdown ?: return false
        if (st.isSample) return false
        val ref = st.cursorRef ?: return false
        val list = session.backlog()
        val index = list.lastIndexOf(ref)
        if (index >= 0 && index < list.lastIndex) return true
        return session.line != null && session.choices.isEmpty() && session.movie == null && !session.ended
    }

    fun openPrev(session: GameSession? = activeSession): Boolean {
        if (session == null) return false
        val st = breakdown ?: return false
        if (st.isSample) return false
        val ref = st.cursorRef ?: return false
        val list = session.backlog()
        val index = list.lastIndexOf(ref)
        if (index <= 0) return false
        // A backlog entry that fails to resolve makes the move return false instead of throwing.
        val line = runCatching { session.resolve(list[index - 1]) }.getOrNull() ?: return false
        // Passes the current return layer, so stepping through lines keeps the original
        // destination for close.
        open(session, line, null, st.returnTo)
        return true
    }

    /** 在回看记录内前进；已在最新行时推进剧情，并在下一行出现后重新打开面板。 */
    fun openNext(session: GameSession? = activeSession, onAdvanceToNextLine: (() -> Unit)? = null): Boolean {
        if (session == null) return false
        val st = breakdown ?: return false
        if (st.isSample) return false
        val ref = st.cursorRef ?: return false
        val list = session.backlog()
        val index = list.lastIndexOf(ref)
        if (index >= 0 && index < list.lastIndex) {
            val line = runCatching { session.resolve(list[index + 1]) }.getOrNull() ?: return false
            open(session, line, null, st.returnTo)
            return true
        }
        if (session.line != null && session.choices.isEmpty() && session.movie == null && !session.ended) {
            val prevRef = session.line?.ref
            // Set before advancing so that onLineChanged, from the observer or the polling loop
            // below, reopens the panel.
            pendingReopenOnNextLine = true
            lastOpenedRef = prevRef
            cancelRequests()
            // The panel and overlay are cleared, so the taps below reach the game rather than the
            // panel.
            breakdown = null
            session.overlay = Overlay.NONE
            // Skip and auto modes are turned off so the story stops on the very next line.
            session.windowHidden = false
            session.skipToggle = false
            session.autoMode = false
            if (onAdvanceToNextLine == null) {
                // 先把当前行显示完，再点一次进入下一行。
                var taps = 0
                // Up to 16 taps finish revealing the current text, then one more tap advances. If
                // the reveal is already done, only the final tap runs.
                while (!session.revealDone && taps++ < 16) session.onTap()
                session.onTap()
            } else {
                onAdvanceToNextLine()
            }
            // Polls every 16 ms for at most 120 ticks, about 1.9 s. It stops on a choice, movie or
            // ending, or hands a changed line to onLineChanged.
            scope.launch {
                var ticks = 0
                while (pendingReopenOnNextLine && ticks++ < 120) {
                    if (session.choices.isNotEmpty() || session.movie != null || session.ended) {
                        pendingReopenOnNextLine = false
                        break
                    }
                    val line = session.line
                    if (line != null && line.ref != prevRef) {
                        onLineChanged(session, line)
                        break
                    }
                    delay(16)
                }
                // Clears the flag when polling ends, so a line that arrives after the window does
                // not reopen the panel.
                pendingReopenOnNextLine = false
            }
            return true
        }
        return false
    }

    private fun ensureSessionObserver(session: GameSession) {
        // Sessions are compared by identity; a finished or cancelled observer is replaced even for
        // the same session.
        if (observedSession === session && sessionObserverJob?.isActive == true) return
        observedSession = session
        sessionObserverJob?.cancel()
        sessionObserverJob = scope.launch {
            observeSessionLines(this@AiLearningController, session)
        }
    }

    /** 剧情换行时调用：处理待重开的面板，并在学习区间内安排后台预取。 */
    fun onLineChanged(session: GameSession, line: DialogueLine?) {
        activeSession = session
        // A pending reopen is consumed only by a real new line with no choice, movie or ending;
        // any of those cancels it instead.
        if (pendingReopenOnNextLine) {
            if (session.choices.isEmpty() && session.movie == null && !session.ended && line != null) {
                // The line that was current before advancing does not count, which prevents
                // reopening on the same line.
                if (line.ref != lastOpenedRef) {
                    pendingReopenOnNextLine = false
                    var taps = 0
                    // Finishes the text reveal before opening, without the slide animation, since
                    // the panel was only just closed.
                    while (!session.revealDone && taps++ < 16) session.onTap()
                    open(session, line, null, Overlay.NONE, slideIn = false)
                    return
                }
            } else {
                pendingReopenOnNextLine = false
            }
        }
        if (line == null) return
        // Repeated calls for the same line are ignored, so each line uses at most one unit of the
        // burst.
        if (line.ref == lastSeenLineRef) return
        lastSeenLineRef = line.ref
        // Outside a burst nothing is prefetched, but lastSeenLineRef is still updated.
        if (remainingBurstLines <= 0) return
        remainingBurstLines--
        val current = settings()
        // Prefetch requires it to be enabled, configured with caching on, and the session to be
        // playing normally rather than skipping, auto, replay, movie or ended.
        if (current.aiPrefetchEnabled && current.ai.isConfigured && current.ai.cacheEnabled &&
            !session.skipping && !session.autoMode && !session.inReplayMode &&
            session.movie == null && !session.ended
        ) {
            // Lines already read are skipped, as are sentences the offline pack covers, because
            // they would hit locally anyway.
            if (line.read) return
            if (dailyPrefetchedCount() >= current.aiPrefetchDailyLimit) return
            val req = buildRequest(session, line, null, persona, false)
            if (req.sentence.isBlank()) return
            if (offlinePackCovers(line.ref.scene, line.ref.token, req.sentence)) return
            // The lambda is checked again after the debounce, because the session may have started
            // skipping in the meantime.
            enqueuePrefetch(req) {
                !session.skipping && !session.autoMode && !session.inReplayMode && session.movie == null && !session.ended
            }
        }
    }

    /** 去抖后在后台预取一句解读，只写入缓存；同一时间只运行一个预取任务。 */
    fun enqueuePrefetch(req: ExplainRequest, stillValid: () -> Boolean = { true }) {
        // Checks pack coverage by sentence alone, with no scene or token.
        if (offlinePackCovers(null, null, req.sentence)) return
        // The newest request replaces one still in its debounce; the prefetch already fetching is
        // not cancelled.
        queuedPrefetchToken?.cancel()
        queuedPrefetchJob?.cancel()
        val qToken = CancelToken().also { queuedPrefetchToken = it }
        queuedPrefetchJob = scope.launch {
            if (prefetchDebounceMs > 0L) delay(prefetchDebounceMs)
            // Waits for the running prefetch, which keeps prefetches one at a time.
            activePrefetchJob?.join()
            if (qToken.isCancelled || !stillValid()) return@launch
            val current = settings()
            // Settings and the daily limit are read again because they may have changed during the
            // wait.
            if (!current.aiPrefetchEnabled || !current.ai.isConfigured || !current.ai.cacheEnabled) return@launch
            if (dailyPrefetchedCount() >= current.aiPrefetchDailyLimit) return@launch
            // Uses the same key form as startOnline, with the sanitized model, so a foreground
            // open finds this result.
            val key = ExplainCache.key(req, AiEndpoints.sanitizeModel(current.ai.model))
            if (inFlight.containsKey(key)) return@launch
            val cached = withContext(io) { cachedExplanation(this@AiLearningController, key) }
            if (cached == null && !qToken.isCancelled && stillValid()) {
                val token = CancelToken()
                // Counts the attempt before it finishes, so failed prefetches still count toward
                // the daily limit.
                prefetchedKeys.add(key)
                incrementPrefetchedCount()
                activePrefetchJob = scope.launch {
                    // Prefetch goes through single-flight, so opening the same line in the
                    // foreground joins this request instead of sending another.
                    // 预取失败不影响前台。
                    awaitPrefetch(this@AiLearningController, key, req, token)
                }
            }
        }
    }

    private fun dailyPrefetchedCount(): Int {
        // Integer division by 86,400,000 ms gives the UTC day number; for example 172,800,000 ms
        // is day 2. A new day resets the count.
        val today = now() / 86_400_000L
        if (today != dailyEpochDay) {
            dailyEpochDay = today
            dailyCount = 0
        }
        return dailyCount
    }

    // Applies the same day rollover as dailyPrefetchedCount before counting, so a count made
    // across midnight starts the new day at 1.
    private fun incrementPrefetchedCount() {
        val today = now() / 86_400_000L
        if (today != dailyEpochDay) {
            dailyEpochDay = today
            dailyCount = 0
        }
        dailyCount++
        prefetchedCount++
    }

    private fun recordPrefetchHitIfAny(key: String, joinedExisting: Boolean) {
        // A hit is a foreground request that joined an in-flight request or whose key was
        // prefetched; Set.add returns false on repeats, so each key counts once.
        if ((joinedExisting || key in prefetchedKeys) && hitCountedKeys.add(key)) prefetchHitCount++
    }

    /**
     * 加入同一缓存键正在进行的请求，或新起一个；返回值第二项表示是否加入了已有请求。
     */
    internal fun acquireOrStartExplain(
        key: String,
        req: ExplainRequest,
        useSingleFlight: Boolean,
        token: CancelToken,
    ): Pair<Deferred<SentenceExplanation>, Boolean> {
        // Without single-flight the request is neither shared nor registered, so a forced
        // regeneration gets its own call.
        if (!useSingleFlight) return scope.async(io) { client.explainSentence(req, cache, token) } to false
        // The lookup and insert happen under one lock, so two callers cannot start the same key
        // twice.
        synchronized(inFlight) {
            // Only an active deferred is shared; a finished one for the key is ignored and
            // replaced.
            inFlight[key]?.takeIf { it.isActive }?.let { return it to true }
            // lateinit lets the finally block name its own deferred; remove(key, def) removes only
            // this entry and keeps a newer request for the same key.
            lateinit var def: Deferred<SentenceExplanation>
            def = scope.async(io) {
                try {
                    client.explainSentence(req, cache, token)
                } finally {
                    synchronized(inFlight) { inFlight.remove(key, def) }
                }
            }
            // The finally block locks the same monitor, so its removal cannot run before this
            // insert.
            inFlight[key] = def
            return def to false
        }
    }

    // Cancels the main explanation job and any follow-up, and clears both tokens.
    private fun cancelRequests() {
        explainToken?.cancel()
        explainJob?.cancel()
        explainToken = null
        explainJob = null
        cancelFollowUp()
    }

    // A question still waiting is moved to failedQuestion so the user can send it again.
    private fun cancelFollowUp() {
        followToken?.cancel()
        followJob?.cancel()
        followToken = null
        followJob = null
        val st = breakdown ?: return
        st.pendingQuestion?.let {
            st.failedQuestion = it
            st.pendingQuestion = null
        }
    }

    fun explain(force: Boolean = false) {
        val st = breakdown ?: return
        // The sample panel always shows the built-in explanation and never fetches.
        if (st.isSample) {
            st.status = AiStatus.Ready(AiSampleExplanation.build(now()))
            return
        }
        explainToken?.cancel()
        explainJob?.cancel()
        // Only a forced reload cancels a follow-up, because startOnline then clears the thread it
        // would extend.
        if (force) cancelFollowUp()
        st.notice = null
        val ai = settings().ai
        val pack = offlinePack
        val req = st.request(persona, false)
        val ref = st.cursorRef
        // Without a key, forcing on a pack explanation only shows a notice. Forcing on a
        // pack-covered line shows the notice, then still tries local sources. With no pack and
        // caching off it fails at once.
        if (!ai.isConfigured) {
            if (force && (st.isFromOfflinePack || pack != null && pack.contains(ref?.scene, ref?.token, req.sentence))) {
                st.notice = PACK_REGENERATE_NOTICE
                if (st.isFromOfflinePack) return
            } else if (pack == null && !ai.cacheEnabled) {
                st.status = AiStatus.Error(AiErrorCode.NOT_CONFIGURED, ai.validationError() ?: "尚未配置 AI 服务")
                return
            }
        }
        // A configured forced reload skips the cache and pack and goes straight online.
        if (force && ai.isConfigured) {
            startOnline(st, req, force = true)
            return
        }
        loadOfflineFirst(st, req, ai.isConfigured, ai.cacheEnabled, AiEndpoints.sanitizeModel(ai.model), ai.validationError())
    }

    /** 先显示本地离线分段，再查缓存 / 离线解读包；都未命中且已配置时联网。 */
    private fun loadOfflineFirst(
        st: AiBreakdownState,
        req: ExplainRequest,
        configured: Boolean,
        cacheEnabled: Boolean,
        model: String,
        validationError: String?,
    ) {
        val tok = CancelToken().also { explainToken = it }
        val pack = offlinePack
        val ref = st.cursorRef
        val key = ExplainCache.key(req, model)
        // Shows the local segmentation as a placeholder only when nothing is displayed yet; an
        // existing explanation stays visible during the reload.
        if (st.explanation == null) st.status = AiStatus.Loading(OfflineExplainer.build(req, now()))

        explainJob = scope.launch {
            val local = withContext(io) {
                // The cache is checked first, then the pack. A cache read error is treated as a
                // miss.
                val cached = if (cacheEnabled) runCatching { cache.get(key) }.getOrNull() else null
                val found = cached ?: pack?.lookup(ref?.scene, ref?.token, req)
                // Recording and thread loading also run on io, off the caller's thread.
                found?.let { it to recordAndLoadThread(st, it) }
            }
            // Drops the result if the panel changed or this load was cancelled.
            if (breakdown != st || tok.isCancelled) return@launch
            if (local != null) {
                // Only cache results can count as prefetch hits; pack explanations never do.
                if (!OfflineAiPack.isPackExplanation(local.first)) recordPrefetchHitIfAny(key, joinedExisting = false)
                st.status = AiStatus.Ready(local.first)
                st.thread = local.second
                notebookRevision++
            } else if (configured) {
                startOnline(st, req, force = false)
            } else {
                st.status = AiStatus.Error(AiErrorCode.NOT_CONFIGURED, validationError ?: "尚未配置 AI 服务")
            }
        }
    }

    // Records the sentence in the notebook, then returns the cache thread or, if empty, the
    // notebook thread. A non-empty thread is copied into the notebook. Each step ignores its own
    // failure.
    internal fun recordAndLoadThread(st: AiBreakdownState, e: SentenceExplanation): List<FollowUpMessage> {
        runCatching { notebook.recordSentence(st.cursorRef, e, now()) }
        val thread = runCatching { cache.thread(e.id) }.getOrDefault(emptyList())
            .ifEmpty { runCatching { notebook.loadThread(e.id) }.getOrDefault(emptyList()) }
        if (thread.isNotEmpty()) runCatching { notebook.saveThread(e.id, thread) }
        return thread
    }

    private fun startOnline(st: AiBreakdownState, reqIn: ExplainRequest, force: Boolean) {
        val ai = settings().ai
        // A forced regeneration starts a fresh thread.
        if (force) st.thread = emptyList()
        val tok = CancelToken().also { explainToken = it }
        val req = reqIn.copy(force = force)
        val key = ExplainCache.key(req, AiEndpoints.sanitizeModel(ai.model))
        // 强制重新生成时不与其他请求合并。
        val single = !force && ai.cacheEnabled
        st.status = AiStatus.Loading(OfflineExplainer.build(req, now()))
        // The watchdog deadline is twice the client timeout plus 10 s; with timeoutMs 30,000 it is
        // 70,000 ms.
        val deadlineMs = ai.timeoutMs * 2 + 10_000L
        val (deferred, joined) = acquireOrStartExplain(key, req, single, tok)
        // A hit is recorded only when sharing was possible.
        if (single) recordPrefetchHitIfAny(key, joined)

        explainJob = scope.launch {
            var timedOut = false
            // When the request was joined, tok is not the running request's token, so only the
            // deferred is cancelled.
            val watchdog = launch {
                delay(deadlineMs)
                timedOut = true
                if (!joined) tok.cancel()
                deferred.cancel()
            }
            val outcome = try {
                withContext(io) {
                    runCatching { awaitOnlineOutcome(this@AiLearningController, deferred, st).getOrThrow() }
                }
            } catch (e: CancellationException) {
                if (!joined) tok.cancel()
                watchdog.cancel()
                throw e
            } catch (t: Throwable) {
                Result.failure(t)
            }
            watchdog.cancel()
            // Results for a panel that was closed or replaced are dropped.
            if (breakdown != st) return@launch
            outcome.onSuccess { (explanation, thread) ->
                st.status = AiStatus.Ready(explanation)
                st.thread = thread
                notebookRevision++
            }.onFailure { t ->
                val aiError = t as? AiException
                when {
                    // A timeout takes priority over other errors; with a 70,000 ms deadline the
                    // message reads 70 s.
                    timedOut -> st.status = AiStatus.Error(AiErrorCode.TIMEOUT, "请求超时 Request timed out after ${deadlineMs / 1000} s")
                    // A cancellation that was not a timeout leaves the status as it is.
                    aiError?.code == AiErrorCode.CANCELLED -> Unit
                    else -> st.status = if (aiError != null) AiStatus.Error(aiError.code, aiError.message ?: aiError.code.name)
                    else AiStatus.Error(AiErrorCode.NETWORK, "${t.javaClass.simpleName}: ${t.message}")
                }
            }
        }
    }

    fun regenerate() = explain(force = true)

    // Character selection clears the chunk selection; bumping focusFromSentence tells the UI the
    // focus came from the sentence.
    fun selectChar(index: Int) {
        val st = breakdown ?: return
        st.selectedChunkId = null
        st.focusCharIndex = index
        st.focusFromSentence++
    }

    fun selectChunk(chunk: SemanticChunk, scrollToCard: Boolean = false) {
        val st = breakdown ?: return
        st.selectedChunkId = chunk.id
        // A chunk with an empty span clears the focus instead of pointing at a character.
        st.focusCharIndex = if (chunk.span.isEmpty) null else chunk.span.start
        if (scrollToCard) st.focusFromSentence++
    }

    fun askFollowUp(question: String) {
        val st = breakdown ?: return
        val expl = st.explanation ?: return
        val q = question.trim()
        // Blank questions, and any question sent while another is pending, are ignored.
        if (q.isEmpty() || st.followUpPending) return
        // With no key, or an offline segmentation, the question is kept in failedQuestion and an
        // error explains why it was not sent.
        if (!isConfigured) {
            st.followUpError = if (OfflineAiPack.isPackExplanation(expl)) PACK_FOLLOW_UP_NOTICE else "追问需要先配置 AI 服务（设置 → AI 学习）"
            st.failedQuestion = q
            return
        }
        if (expl.model == "offline") {
            st.followUpError = "离线分段不支持追问，请先生成 AI 解说"
            st.failedQuestion = q
            return
        }
        st.pendingQuestion = q
        st.followUpError = null
        st.failedQuestion = null
        // The thread and persona are captured now; the reply is merged into this snapshot.
        val prior = st.thread
        val ps = persona
        val tok = CancelToken().also { followToken = it }
        // The follow-up deadline is the client timeout plus 5 s; 30,000 ms gives 35,000 ms.
        val deadlineMs = 5_000L + settings().ai.timeoutMs
        followJob = scope.launch {
            // A mutable holder so the watchdog can report a timeout to this coroutine.
            val timedOut = Ref.BooleanRef()
            val watchdog = launch { followUpWatchdog(deadlineMs, timedOut, tok) }
            val outcome = try {
                withContext(io) { runCatching { followUpOutcome(this@AiLearningController, expl, prior, q, ps, tok).getOrThrow() } }
            } catch (e: CancellationException) {
                tok.cancel()
                watchdog.cancel()
                throw e
            } catch (t: Throwable) {
                Result.failure(t)
            }
            watchdog.cancel()
            if (breakdown != st) return@launch
            st.pendingQuestion = null
            outcome.onSuccess { reply ->
                val merged = prior + FollowUpMessage("u" + reply.id, "user", q, reply.createdAt) + reply
                st.thread = merged
                // Saving happens in a separate coroutine; the revision is bumped even if the
                // writes fail.
                scope.launch {
                    withContext(io) {
                        runCatching {
                            notebook.recordSentence(st.cursorRef, expl, now())
                            notebook.saveThread(expl.id, merged)
                        }
                    }
                    notebookRevision++
                }
            }.onFailure { t ->
                val aiError = t as? AiException
                // A cancellation that was not caused by the timeout is silent and keeps the
                // question out of failedQuestion.
                if (aiError?.code == AiErrorCode.CANCELLED && !timedOut.element) return@launch
                st.followUpError = when {
                    timedOut.element -> "请求超时 Request timed out"
                    else -> "${errorText(aiError?.code ?: AiErrorCode.NETWORK)}${aiError?.message?.let { "：$it" } ?: ""}"
                }
                st.failedQuestion = q
            }
        }
    }

    /** 用草稿配置（缺省为当前配置）测试连接。 */
    fun testConnection(draft: AiProviderSettings? = null) {
        // Tests the draft when one is given, so settings can be checked before they are saved.
        val target = draft ?: settings().ai
        if (testing) return
        testing = true
        testResult = null
        scope.launch {
            val result = try {
                withContext(io) { runConnectionTest(this@AiLearningController, target) }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // An unexpected failure becomes a failed result with zero latency instead of
                // crashing the scope.
                AiConnectionTestResult(false, target.model, 0L, "${t.javaClass.simpleName}: ${t.message}")
            }
            testResult = result
            testing = false
        }
    }

    // Reads the stats on io and publishes them to Compose state.
    fun refreshCacheStats() {
        scope.launch { cacheStats = withContext(io) { loadCacheStats(this@AiLearningController) } }
    }

    fun clearCache(onDone: (Int) -> Unit = {}) {
        scope.launch {
            // Reports the number of removed entries after the stats have been refreshed.
            val removed = withContext(io) { clearCacheCount(this@AiLearningController) }
            cacheStats = withContext(io) { cacheStatsOrNull(this@AiLearningController) }
            onDone(removed)
        }
    }
}
