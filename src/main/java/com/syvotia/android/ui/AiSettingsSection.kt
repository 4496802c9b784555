/*
 * Builds the AI settings screen from the current Settings and writes every edit back through
 * onChange as a transform of Settings, so each change applies to the latest stored value rather
 * than to the snapshot being displayed. The isVertex flag picks between the Vertex AI controls and
 * the Gemini controls, and both paths share the headers, endpoint preview, model, persona and
 * tuning controls. Short fields store on every keystroke. Long text goes through DraftField, which
 * keeps a local draft and commits it on focus loss, on its save button, or when it leaves
 * composition. The action buttons hand work to AiLearningController: testing, preview, the
 * notebook, and clearing the cache after a confirmation dialog.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvotia.android.ai.AiLearningController
import com.syvotia.android.ai.OfflinePackSettingsCard
import com.syvotia.android.data.Settings
import com.syvotia.android.game.GameSession
import com.syvotia.core.ai.AiEndpoints
import com.syvotia.core.ai.AiPersonaSettings
import com.syvotia.core.ai.AiProviderSettings

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Colour for a successful connection-test line.
 */
private val OK_GREEN = Color(0xFF8FD3A8)

/**
 * Colour for a failed connection test and for the connection warning.
 */
private val ERR_RED = Color(0xFFFF8A80)

/** Gemini API versions offered as chips: the ids are [AiProviderSettings.API_VERSIONS]. */
private enum class ApiVersion(val id: String, val label: String) {
    V1BETA("v1beta", "v1beta"),
    V1("v1", "v1"),
}

/** How a custom base URL (proxy) receives the API key: [AiProviderSettings.proxyAuthStyle]. */
private enum class ProxyAuth(val id: String, val label: String) {
    /**
     * A chip is selected only when proxyAuthStyle equals its constant exactly, so a stored style
     * matching none of the three highlights no chip.
     */
    HEADER(AiProviderSettings.AUTH_STYLE_HEADER, "Header x-goog-api-key"),
    QUERY(AiProviderSettings.AUTH_STYLE_QUERY, "Query ?key="),
    BEARER(AiProviderSettings.AUTH_STYLE_BEARER, "Bearer"),
}

/**
 * Thinking budget chips for [AiProviderSettings.thinkingBudget]: a negative budget leaves it to
 * the model, 0 turns thinking off.
 */
private enum class ThinkingPreset(val budget: Int, val label: String) {
    /**
     * Selection is by exact budget match, so a budget stored as 2048 shows no chip selected until
     * one of these presets is tapped.
     */
    AUTO(-1, "自动 Auto"),
    OFF(0, "关闭 Off"),
    LOW(1024, "1K"),
    HIGH(8192, "8K"),
}

/**
 * Writes a provider-settings edit through [onChange]. The transform is applied to the settings
 * handed to onChange (it.ai), not to a captured copy, so it builds on the current value rather
 * than a stale one.
 */
internal fun updateProviderSettings(
    onChange: ((Settings) -> Settings) -> Unit,
    transform: (AiProviderSettings) -> AiProviderSettings,
) {
    // Only the ai field is replaced, and the copy keeps every other Settings field as it is.
    onChange { it.copy(ai = transform(it.ai)) }
}

/**
 * Settings → AI 学习 section. Edits are written back through [onChange].
 */
@Composable
fun AiSettingsSection(
    settings: Settings,
    onChange: (transform: (Settings) -> Settings) -> Unit,
    ai: AiLearningController,
    session: GameSession?,
) {
    // cfg is read only for display; every write goes through setAi, which transforms whatever
    // value onChange supplies at that moment.
    val cfg = settings.ai
    fun setAi(t: (AiProviderSettings) -> AiProviderSettings) = updateProviderSettings(onChange, t)
    // clearFocus before an action makes a focused DraftField lose focus, so its pending draft is
    // committed before the test, preview or notebook runs.
    val focus = LocalFocusManager.current
    // Keyed on Unit, so this runs once each time the section enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { ai.ensureOfflinePacks() }
    // Fills the cache size shown on the Clear cache button.
    RefreshCacheStatsEffect(ai)

    SectionTitle("AI 学习 AI Learning")

    // The offline pack card gets only ai.packs and none of the settings callbacks.
    OfflinePackSettingsCard(ai.packs)

    // Provider picker
    OptionRow("服务 Provider") {
        ProviderTypeSection(cfg, onChange)
    }

    // Vertex and Gemini keep separate credential fields, and both branches write the same
    // customBaseUrl.
    if (cfg.isVertex) {
        // ── Vertex AI ──
        AiTextField(
            label = "项目 Project",
            value = cfg.vertexProject,
            onValueChange = { v -> setAi { it.copy(vertexProject = v) } },
            placeholder = "my-gcp-project",
        )
        // Chips mark only an exact match. A custom location such as us-east5 leaves every chip
        // unselected, and the free-text field below trims each keystroke, so leading and trailing
        // spaces never get stored.
        OptionRow("区域 Location") {
            listOf("global", "us-central1", "europe-west1").forEach { loc ->
                FilterChip(
                    selected = cfg.vertexLocation == loc,
                    onClick = { setAi { a -> a.copy(vertexLocation = loc) } },
                    label = { Text(loc) },
                )
            }
        }
        // Fully editable too (e.g. us-east5): chips for the common ones, free
        // text for anything else.
        AiTextField(
            label = "区域 Location（可自定义）",
            value = cfg.vertexLocation,
            onValueChange = { v -> setAi { it.copy(vertexLocation = v.trim()) } },
            placeholder = "global / us-east5 …",
        )
        // The auth-mode chips come from VertexAuthModeSection, and the when below shows the
        // credential field that matches the chosen mode.
        OptionRow("鉴权 Auth") {
            VertexAuthModeSection(cfg, onChange)
        }
        // Any auth mode other than the two ids below, including an unknown one, shows the
        // service-account editor.
        when (cfg.vertexAuthMode) {
            // Access tokens expire, as the helper text notes, so this field needs refilling rather
            // than being a one-time setup.
            AiProviderSettings.VERTEX_AUTH_ACCESS_TOKEN -> AiTextField(
                label = "Access Token",
                value = cfg.vertexAccessToken,
                onValueChange = { v -> setAi { it.copy(vertexAccessToken = v) } },
                helper = "gcloud auth print-access-token（约 1 小时过期）",
                password = true,
            )
            AiProviderSettings.VERTEX_AUTH_EXPRESS -> AiTextField(
                label = "Express API Key",
                value = cfg.vertexApiKey,
                onValueChange = { v -> setAi { it.copy(vertexApiKey = v) } },
                password = true,
            )
            else -> ServiceAccountField(cfg.vertexServiceAccountJson) { v -> setAi { it.copy(vertexServiceAccountJson = v) } }
        }
        // Default Vertex base, computed as if no custom base URL were set.
        val defaultVertexBase = AiEndpoints.vertexBase(cfg.copy(customBaseUrl = ""))
        // The warning suffix appears only for the exact service-account id with a non-blank URL.
        // An unknown auth mode also shows the service-account editor, but it gets no warning.
        AiTextField(
            label = "自定义服务器地址 Custom base URL / 代理",
            value = cfg.customBaseUrl,
            onValueChange = { v -> setAi { it.copy(customBaseUrl = v) } },
            placeholder = defaultVertexBase,
            helper = "默认 $defaultVertexBase" +
                if (cfg.vertexAuthMode == AiProviderSettings.VERTEX_AUTH_SERVICE_ACCOUNT && cfg.customBaseUrl.isNotBlank())
                    "。注意：服务账号换取令牌需直连 oauth2.googleapis.com；走代理时建议用 Access Token / Express Key 或由代理注入鉴权" else "",
            keyboardType = KeyboardType.Uri,
        )
    } else {
        // ── Gemini ──
        AiTextField(
            label = "API Key",
            value = cfg.geminiApiKey,
            onValueChange = { v -> setAi { it.copy(geminiApiKey = v) } },
            placeholder = "AIza…",
            password = true,
        )
        // The Gemini base URL is stored untrimmed, unlike the Vertex location field.
        AiTextField(
            label = "自定义服务器地址 Custom base URL / 代理",
            value = cfg.customBaseUrl,
            onValueChange = { v -> setAi { it.copy(customBaseUrl = v) } },
            placeholder = "https://generativelanguage.googleapis.com",
            helper = "留空 = 官方地址。反代示例：https://my-proxy.example.com 或 …/v1beta" +
                "（版本自动去重）；仅支持 https（本机 / 模拟器 10.0.2.2 可用 http）",
            keyboardType = KeyboardType.Uri,
        )
        // Version chips write the enum id, and selection compares geminiApiVersion to that id
        // exactly.
        OptionRow("API 版本 Version") {
            ApiVersion.entries.forEach { v ->
                FilterChip(
                    selected = cfg.geminiApiVersion == v.id,
                    onClick = { setAi { a -> a.copy(geminiApiVersion = v.id) } },
                    label = { Text(v.label) },
                )
            }
        }
        // Proxy auth only matters once a custom base URL is set.
        if (cfg.customBaseUrl.isNotBlank()) {
            // Hidden while customBaseUrl is blank, but proxyAuthStyle keeps its last value and
            // shows again when a URL is entered.
            OptionRow("代理鉴权 Proxy auth") {
                ProxyAuth.entries.forEach { p ->
                    FilterChip(
                        selected = cfg.proxyAuthStyle == p.id,
                        onClick = { setAi { a -> a.copy(proxyAuthStyle = p.id) } },
                        label = { Text(p.label) },
                    )
                }
            }
        }
    }

    // Extra request headers (Name: value per line; {apiKey} placeholder).
    ExtraHeadersField(cfg.extraHeaders) { v -> setAi { it.copy(extraHeaders = v) } }

    // Effective request endpoint (key redacted) — connection diagnostics.
    val endpoint = runCatching {
        // If building or redacting the URL throws for the current config, runCatching makes the
        // line show an empty endpoint instead of crashing composition.
        AiEndpoints.redactUrl(AiEndpoints.generateContentUrl(cfg))
    }.getOrDefault("")
    Text(
        "请求地址 Endpoint: $endpoint",
        fontSize = 11.sp, color = Wa2Colors.TextDim,
        modifier = Modifier.padding(vertical = 2.dp),
    )
    // Nothing is shown when connectionWarning returns null.
    cfg.connectionWarning()?.let {
        Text("⚠ $it", fontSize = 12.sp, color = ERR_RED)
    }

    // Model
    OptionRow("模型 Model") {
        // Preset chips come from ModelPresetSection, and the free-text field below edits the same
        // model value.
        ModelPresetSection(cfg, onChange)
    }
    // The input is passed through sanitizeModel before it is stored. A name exactly equal to a
    // preset also selects that preset.
    AiTextField(
        label = "自定义模型 Custom model",
        value = cfg.model,
        onValueChange = { v -> setAi { it.copy(model = AiEndpoints.sanitizeModel(v)) } },
        placeholder = "gemini-3.5-flash-lite",
    )

    // Tutor persona (家教人设)
    val persona = ai.persona
    // The persona comes from the controller, not from settings, so the chips reflect whatever
    // persona the controller resolves.
    OptionRow("家教人设 Persona") {
        PersonaSection(ai, persona, onChange)
    }
    // Only the custom persona is editable; every other persona shows its soul as read-only text.
    if (persona.id == AiPersonaSettings.ID_CUSTOM) {
        // The name is stored per keystroke; the soul draft is committed on
        // focus loss or via the explicit commit button.
        AiTextField(
            "自定义名称 Custom name",
            settings.aiCustomPersonaName,
            { v -> onChange { it.copy(aiCustomPersonaName = v) } },
            placeholder = AiPersonaSettings.DEFAULT_CUSTOM_NAME,
        )
        // The soul is committed through DraftField, so a half-typed soul is not written on every
        // keystroke.
        DraftField(
            "自定义 Soul / 人设 Custom soul",
            settings.aiCustomPersonaSoul,
            hint = AiPersonaSettings.DEFAULT_CUSTOM_SOUL,
            onCommit = { v -> onChange { it.copy(aiCustomPersonaSoul = v) } },
        )
    } else {
        Text(
            persona.soul, fontSize = 12.sp, color = Wa2Colors.TextDim,
        )
    }

    // Tap-to-analyze
    OptionRow("点词解析 Tap-to-analyze") {
        TapToAnalyzeSection(settings, onChange)
    }

    // 缓存解说
    OptionRow("缓存解说 Cache") {
        CacheEnabledSection(cfg, onChange)
    }

    // 智能预解析
    OptionRow("⚡ 智能预解析（学习突发期 10 句内后台预取）") {
        PrefetchSection(settings, onChange)
    }
    // Cost disclosure plus this session's prefetch statistics.
    Text(
        "全周目全量预取约 \$100–300，因此仅在手动打开 AI 后的 10 句学习突发期内且针对未读行后台预取。" +
            "（本次会话预取 ${ai.prefetchedCount} 句 · 命中 ${ai.prefetchHitCount} 次）",
        fontSize = 11.sp, color = Wa2Colors.TextDim,
        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
    )

    // Temperature (Int tenths 0..10 → 0.0..1.0, 0.1 steps)
    LabeledSlider(
        "温度 Temperature",
        value = (cfg.temperature * 10).roundToInt(), range = 0..10,
        valueText = String.format(Locale.ROOT, "%.1f", cfg.temperature),
    ) { v -> setAi { p -> p.copy(temperature = v / 10f) } }

    // Thinking budget
    OptionRow("思考预算 Thinking") {
        // Each chip writes its fixed budget. Auto writes -1, which the enum doc says leaves the
        // choice to the model.
        ThinkingPreset.entries.forEach { p ->
            FilterChip(
                selected = cfg.thinkingBudget == p.budget,
                onClick = { setAi { a -> a.copy(thinkingBudget = p.budget) } },
                label = { Text(p.label) },
            )
        }
    }

    // Timeout (seconds, 10..180)
    val tSec = cfg.timeoutMs / 1000
    // The seconds come from integer division: timeoutMs 45500 shows 45 s. Moving the slider to 45
    // then stores 45000, so any sub-second remainder is dropped.
    LabeledSlider(
        "超时 Timeout", value = tSec, range = 10..180,
        valueText = "${cfg.timeoutMs / 1000} s",
    ) { v -> setAi { p -> p.copy(timeoutMs = v * 1000) } }

    // Connection test status
    ai.testResult?.let { r ->
        Text(
            if (r.ok) "✓ ${r.model} · ${r.latencyMs} ms · ${r.message}" else "✗ ${r.message}",
            fontSize = 13.sp,
            color = if (r.ok) OK_GREEN else ERR_RED,
            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
        )
    }

    // Action buttons rail
    var showDialog by remember { mutableStateOf(false) }
    // The rail scrolls horizontally, so its four buttons stay on one line on narrow screens.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled while a test runs, so a second test can't start before the first reports.
        MenuButton(
            title = if (ai.testing) "测试中… Testing" else "测试连接 Test",
            onClick = {
                focus.clearFocus()
                ai.testConnection()
            },
            enabled = !ai.testing,
        )
        // KB is rounded up: 1500 bytes gives (1500+1023)/1024 = 2 KB, while 0 bytes gives 0. The
        // subtitle is null until cacheStats has been filled.
        MenuButton(
            title = "清除缓存 Clear cache",
            subtitle = ai.cacheStats?.let { stats ->
                "${stats.entries} 条 · ${(stats.bytes + 1023) / 1024} KB"
            },
            onClick = { showDialog = true },
        )
        // Receives the possibly null session, as does the notebook button.
        MenuButton(
            title = "示例预览 Preview",
            onClick = {
                focus.clearFocus()
                ai.openSample(session)
            },
        )
        // Notebook counts are recomputed only when the notebook revision changes.
        val notebookRevision = ai.notebookRevision
        // Keyed on notebookRevision, so the sentence list is not re-read on every recomposition.
        val noteCount = remember(notebookRevision) {
            ai.notebook.sentences().size
        }
        // Counts stars across vocab, grammar and sentences together.
        val starCount = remember(notebookRevision) {
            ai.notebook.stars().let {
                it.vocab.size + it.grammar.size + it.sentences.size
            }
        }
        MenuButton(
            title = "📒 学习记录 Notebook",
            subtitle = "${noteCount} 句 · ★ ${starCount}",
            onClick = {
                focus.clearFocus()
                ai.openNotebook(session)
            },
        )
    }

    // The cache is cleared only from the confirm button; dismissing or cancelling just closes the
    // dialog.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        ai.clearCache()
                        showDialog = false
                    },
                ) { Text("清除 Clear") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("取消 Cancel") } },
            text = { Text("清除 AI 缓存？") },
        )
    }
}

/** Single-line text field; [password] fields are masked until revealed. */
@Composable
private fun AiTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    helper: String? = null,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The reveal toggle is per field and resets to masked whenever the field leaves composition.
    var revealed by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // onValueChange is passed straight through, so the caller stores each keystroke.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            placeholder = { Text(placeholder) },
            trailingIcon = if (password) {
                {
                    // Toggling here changes only the visual transformation, not the stored value.
                    TextButton(onClick = { revealed = !revealed }) {
                        Text(if (revealed) "隐藏 Hide" else "显示 Show")
                    }
                }
            } else null,
            visualTransformation = if (password && !revealed) PasswordVisualTransformation()
            else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (password) KeyboardType.Password else keyboardType,
            ),
            singleLine = true,
            colors = fieldColors(),
        )
        // Helper text is drawn only when a helper is passed; an empty string still takes up a
        // line.
        if (helper != null) {
            Text(
                helper,
                fontSize = 11.sp, color = Wa2Colors.TextDim,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            )
        }
    }
}

/**
 * Multi-line field editing a local draft. The draft is committed on focus
 * loss, via the commit button, or when the field leaves composition.
 */
@Composable
private fun DraftField(
    label: String,
    value: String,
    hint: String,
    onCommit: (String) -> Unit,
    trailing: @Composable (String) -> Unit = {},
) {
    // Keyed on value: when the stored value changes, for example after a commit, the draft resets
    // to it. Any unsaved edits are replaced at that point.
    var draft by remember(value) { mutableStateOf(value) }
    // These three updated states let onDispose see the latest draft, value and callback rather
    // than the ones captured at first composition.
    val latestDraft by rememberUpdatedState(draft)
    val latestValue by rememberUpdatedState(value)
    val latestCommit by rememberUpdatedState(onCommit)
    // Registered once with key Unit. On leaving composition it commits an unsaved draft, for
    // example when the headers editor collapses or the persona stops being custom.
    DisposableEffect(Unit) {
        onDispose {
            if (latestDraft != latestValue) latestCommit(latestDraft)
        }
    }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 96.dp)
                .onFocusChanged {
                    // Focus events also fire while the field is unfocused and untouched, but draft
                    // equals value then, so nothing is committed.
                    if (!it.isFocused && draft != value) onCommit(draft)
                },
            label = { Text(label) },
            placeholder = { Text(hint) },
            maxLines = 6,
            colors = fieldColors(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            trailing(draft)
            // The save button shows only while the draft differs from the stored value and
            // disappears once a commit brings the two back in line.
            if (draft != value) {
                TextButton(onClick = { onCommit(draft) }) { Text("保存 Save") }
            }
        }
    }
}

/**
 * Service-account JSON goes through DraftField, so the key is stored only when committed, not on
 * each keystroke.
 */
@Composable
private fun ServiceAccountField(json: String, onChange: (String) -> Unit) {
    DraftField(
        "服务账号 JSON Service account key",
        json,
        "{\"type\": \"service_account\", \"client_email\": …, \"private_key\": …}",
        onChange,
        trailing = { draft ->
            if (draft.isNotBlank()) {
                // Shows only the character count of a non-blank draft, not the JSON itself.
                Text("${draft.length} 字符", fontSize = 11.sp, color = Wa2Colors.TextDim)
            }
        },
    )
}

/** Collapsible editor for extra request headers; starts expanded when set. */
@Composable
private fun ExtraHeadersField(headers: String, onChange: (String) -> Unit) {
    // The initial state comes from headers at first composition only; headers set later do not
    // expand the editor by themselves.
    var expanded by remember { mutableStateOf(headers.isNotBlank()) }
    TextButton(onClick = { expanded = !expanded }) {
        Text(if (expanded) "▾ 额外请求头 Extra headers" else "▸ 额外请求头 Extra headers")
    }
    if (expanded) {
        // Collapsing removes this DraftField from composition, and its dispose step commits any
        // unsaved draft.
        DraftField(
            "每行一个 Name: value（可用 {apiKey} 占位）",
            headers,
            "X-Proxy-Token: {apiKey}",
            onChange,
            trailing = { draft ->
                Text(
                    "${draft.lines().count { it.isNotBlank() }} 行",
                    fontSize = 11.sp, color = Wa2Colors.TextDim,
                )
            },
        )
    }
}

/**
 * Shared by every text field in this section, so the accent colours stay consistent.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Wa2Colors.Text,
    unfocusedTextColor = Wa2Colors.Text,
    cursorColor = Wa2Colors.Accent,
    focusedBorderColor = Wa2Colors.Accent,
    unfocusedBorderColor = Wa2Colors.AccentDim,
    focusedLabelColor = Wa2Colors.Accent,
    unfocusedLabelColor = Wa2Colors.TextDim,
)
