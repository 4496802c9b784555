/*
 * Builds the settings screen in Compose. ConfigScreen lays a full-screen ConfigPanel and, while an
 * AI breakdown is open, an overlay above it. Every control in ConfigPanel hands onChange a
 * transform of the current Settings, so the caller owns the value. The panel itself keeps only the
 * selected tab, the scroll position and whether the feedback dialog is open. The text-size
 * controls feed a live preview, which picks a landscape or portrait card from LocalIsPortrait and
 * sizes sample dialogue with TextScale and MessageLayout, while LocalCompact switches rows between
 * stacked and side-by-side layouts.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.ai.AiLearningController
import com.syvotia.android.data.DisplayLang
import com.syvotia.android.data.OrientationMode
import com.syvotia.android.data.Settings
import com.syvotia.android.data.WindowMode
import com.syvotia.android.game.AiBreakdownOverlay
import com.syvotia.android.game.GameSession
import com.syvotia.android.update.UpdateController
import com.syvotia.core.text.MessageLayout
import com.syvotia.core.text.TextScale
import com.syvotia.core.update.AgentFeedbackHelper
import java.util.Locale
import kotlin.math.roundToInt

/** 预览文案。 */
private const val PREVIEW_CN = "「……啊，下雪了呢。今年的冬天，好像也会很冷吧。」"
/**
 * Sample dialogue for the preview. In bilingual mode PREVIEW_CN and this line fill the two columns
 * or the two stacked blocks; a single language shows just one of them.
 */
private const val PREVIEW_JP = "「……あ、雪だね。今年の冬も、きっと寒くなるね」"
/**
 * Speaker name drawn on the name plate over the preview window.
 */
private const val PREVIEW_NAME = "雪菜"

/** 并排预览的纵向间距（dp）。 */
private const val PREVIEW_STACKED_GAP_DP = 18f

/** 预览卡缩放。*/
private const val PREVIEW_DECK_SCALE = 0.57222223f

/** 窗口透明度预设档位（不透明度百分比 → 简述）。*/
val WINDOW_OPACITY_PRESETS = listOf(85 to "清晰 85%", 70 to "原作 70%", 50 to "通透 50%")

/**
 * Full-screen entry point that forwards to ConfigPanel without a game session, so the feedback
 * dialog gets a null session. The version falls back to the update controller's current version or
 * the default. onChange takes a transform rather than a finished Settings, so the owner applies
 * each edit to whatever value is current.
 */
@Composable
fun ConfigScreen(
    settings: Settings,
    onChange: (transform: (Settings) -> Settings) -> Unit,
    onClose: () -> Unit,
    controller: AiLearningController? = null,
    updateController: UpdateController? = null,
    /** 当前生效的分类标签。*/
    category: ConfigCategory = ConfigCategory.ALL,
) {
    // 面板盖满全屏，AI 解析打开时在其上叠加覆盖层。
    val breakdown = controller?.breakdown
    // A Box stacks its children in order, so the overlay composed after the panel is drawn on top
    // of it, over the Night background.
    Box(
        modifier = Modifier.fillMaxSize().background(Wa2Colors.Night),
        contentAlignment = Alignment.TopStart,
    ) {
        ConfigPanel(
            settings = settings,
            onChange = onChange,
            onClose = onClose,
            aiController = controller,
            updateController = updateController,
            category = category,
        )
        // breakdown is non-null only when controller is, but the explicit controller check is what
        // lets the block use controller as non-null.
        if (breakdown != null && controller != null) {
            // Choosing a preset writes its id into aiPersonaId through onChange, and dismissing
            // calls controller.close(null). The lambdas are remembered against onChange and
            // controller, so recompositions pass the overlay the same instances while those stay
            // unchanged.
            AiBreakdownOverlay(
                state = breakdown,
                controller = controller,
                persona = controller.persona,
                onApplyPreset = remember(onChange) { { id -> onChange { it.copy(aiPersonaId = id) } } },
                null,
                onDismiss = remember(controller) { { controller.close(null) } },
                onRequestApply = remember(controller) { { controller.close(null) } },
            )
        }
    }
}

/**
 * Shared arrangement that puts 8 dp between children.
 */
val PanelSpacing = Arrangement.spacedBy(8.dp)

// ConfigPanel: category tabs over scrollable sections for text, display, audio,
// AI and update settings, plus the feedback dialog.

@Composable
fun ConfigPanel(
    settings:         Settings,
    onChange:         (transform: (Settings) -> Settings) -> Unit,
    onClose:          () -> Unit,
    aiController:     AiLearningController? = null,
    gameSession:      GameSession?          = null,
    updateController: UpdateController?     = null,
    version:          String                = updateController?.currentVersion ?: AgentFeedbackHelper.DEFAULT_APP_VERSION,
    category:         ConfigCategory        = ConfigCategory.ALL
) {
    // The AI tab is offered only when a controller was passed; hasAi keys the tab list so it is
    // rebuilt when that changes.
    val hasAi = aiController != null
    // Tab order is fixed: ALL, TEXT_DISPLAY, AUDIO, AI when offered, then UPDATE.
    val categories = remember(hasAi) {
        buildList {
            add(ConfigCategory.ALL)
            add(ConfigCategory.TEXT_DISPLAY)
            add(ConfigCategory.AUDIO)
            if (hasAi) add(ConfigCategory.AI)
            add(ConfigCategory.UPDATE)
        }
    }
    // Keyed on the category parameter: a new value from the caller resets the tab, while the
    // user's own pick survives recomposition and configuration changes.
    var selectedCategory by rememberSaveable(category) { mutableStateOf(category) }
    // A saved category that is not offered (e.g. AI without a controller) falls back to ALL.
    val activeCategory = if (selectedCategory in categories) selectedCategory else ConfigCategory.ALL
    // One scroll state serves the content column of every tab.
    val scrollState  = rememberScrollState()
    // Scrolls back to the top whenever the shown tab changes, and on first entry; without it a
    // newly picked tab would open at the offset left by the previous one.
    LaunchedEffect(activeCategory) { scrollState.scrollTo(0) }
    // Saveable, so an open feedback dialog stays open across rotation.
    var showDialog   by rememberSaveable { mutableStateOf(false) }
    // Compact mode narrows the side padding from 32 dp to 16 dp.
    val compact      = LocalCompact.current

    // Outer Box exists so the feedback dialog can be composed over the Column.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
    // screenSafePadding comes before the inner padding, so the 16 or 32 dp margins are measured
    // from the safe area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenSafePadding()
            .padding(horizontal = if (compact) 16.dp else 32.dp, vertical = 10.dp),
        verticalArrangement  = Arrangement.Top,
        horizontalAlignment  = Alignment.Start
    ) {
        // Title bar (bilingual)
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically) {
            // weight(1f) gives the title the leftover width and pushes the close button to the
            // right edge.
            Text("设置 Config  コンフィグ",
                color = Wa2Colors.Text, fontSize = 22.sp,
                modifier = Modifier.weight(1f))
            // Closing only calls onClose; nothing is saved here because every edit already went
            // through onChange.
            CloseButton(onClose)
        }

        // Category tabs; only the selected category's sections are shown below.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This lambda's category shadows the function parameter of the same name; here it is
            // the tab being drawn.
            categories.forEach { category ->
                val selected = category == activeCategory
                val shape = RoundedCornerShape(18.dp)
                // The selected tab fills with the accent colour and uses Night for its text. A tap
                // stores the tab in selectedCategory, which changes activeCategory and so triggers
                // the scroll reset.
                Box(
                    modifier = Modifier
                        .heightIn(min = 38.dp)
                        .clip(shape)
                        .background(if (selected) Wa2Colors.Accent else Wa2Colors.Button)
                        .border(1.dp, if (selected) Wa2Colors.Accent else Wa2Colors.AccentDim, shape)
                        .clickable { selectedCategory = category }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        category.label,
                        color = if (selected) Wa2Colors.Night else Wa2Colors.Text,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }

        // weight(1f) bounds this column to the height left under the title and tabs, which
        // verticalScroll needs in order to scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
        ) {
            // ALL shows every section in one column, and each other tab shows only its own.
            if (activeCategory == ConfigCategory.ALL || activeCategory == ConfigCategory.TEXT_DISPLAY) {
                SectionTitle("文字 Text")
                // Range 5..120 characters per second. With instantText on, the readout says
                // Instant, but the slider still edits textSpeed.
                LabeledSlider("文字速度 Text speed", settings.textSpeed, 5..120,
                    if (settings.instantText) "瞬间 Instant" else "${settings.textSpeed}/s",
                    remember(onChange) { { v -> onChange { s -> s.copy(textSpeed = v) } } })
                // The slider works in tenths of a second: 2500 ms shows as 25 and "2.5 s", and
                // choosing 40 writes 4000 ms. The range 3..60 covers 0.3 to 6.0 s, and integer
                // division drops any part below 100 ms when placing the thumb.
                LabeledSlider("自动速度 Auto delay", settings.autoDelayMs / 100, 3..60,
                    "%.1f s".format(Locale.ROOT, settings.autoDelayMs / 1000f),
                    remember(onChange) { { v -> onChange { s -> s.copy(autoDelayMs = v * 100) } } })
                // Passes the raw stored scale, which FontSizeSection clamps; changes go through
                // withTextScale rather than a plain copy.
                FontSizeSection(
                    settings.textScale,
                    settings.lang,
                    remember(onChange) { { v -> onChange { s -> s.withTextScale(v) } } }
                )
                // The presets and the slider below both write windowOpacity, so tapping a preset
                // moves the slider, and a slider value of 85, 70 or 50 equals that preset's value.
                OptionRow("对话框不透明度预设") {
                    Segmented(
                        options  = WINDOW_OPACITY_PRESETS,
                        selected = settings.windowOpacity,
                        onSelect = remember(onChange) { { v -> onChange { s -> s.copy(windowOpacity = v) } } }
                    )
                }
                // Opacity as 0..100 percent, shown with a % sign.
                LabeledSlider("窗口透明度 Window", settings.windowOpacity, 0..100,
                    "${settings.windowOpacity}%",
                    remember(onChange) { { v -> onChange { s -> s.copy(windowOpacity = v) } } })
                SectionTitle("显示 Display")
                // Options come from every OrientationMode entry, so a new entry adds a button
                // automatically.
                OptionRow("屏幕方向 Orientation") {
                    Segmented(
                        options  = OrientationMode.entries.map { it to it.label },
                        selected = settings.orientation,
                        onSelect = remember(onChange) { { v -> onChange { s -> s.copy(orientation = v) } } }
                    )
                }
                // Fixed hint, shown whichever orientation is selected.
                Text("竖屏（默认）：画面保持 16:9，台词显示在下方阅读区",
                    color = Wa2Colors.TextDim, fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
                // The language also picks the preview layout: BOTH gives two columns or stacked
                // text, while CN or JP gives a single text.
                OptionRow("显示语言 Language") {
                    Segmented(
                        options  = listOf(DisplayLang.BOTH to "双语 中+日", DisplayLang.CN to "中文", DisplayLang.JP to "日本語"),
                        selected = settings.lang,
                        onSelect = remember(onChange) { { v -> onChange { s -> s.copy(lang = v) } } }
                    )
                }
                OptionRow("窗口模式 Window mode") {
                    Segmented(
                        options  = listOf(WindowMode.ADV to "ADV 对话框", WindowMode.NOVEL to "NOVEL 全屏"),
                        selected = settings.windowMode,
                        onSelect = remember(onChange) { { v -> onChange { s -> s.copy(windowMode = v) } } }
                    )
                }
                // false skips only through read lines; true skips everything.
                OptionRow("快进 Skip") {
                    Segmented(
                        options  = listOf(false to "仅已读 Read only (既読)", true to "全部 All"),
                        selected = settings.skipAll,
                        onSelect = remember(onChange) { { v -> onChange { s -> s.copy(skipAll = v) } } }
                    )
                }
            }

            // Volumes are stored as 0..100 and shown as plain numbers.
            if (activeCategory == ConfigCategory.ALL || activeCategory == ConfigCategory.AUDIO) {
                // Volume
                SectionTitle("音量 Volume")
                LabeledSlider("音乐 BGM", settings.bgmVolume, 0..100, settings.bgmVolume.toString(),
                    remember(onChange) { { v -> onChange { s -> s.copy(bgmVolume = v) } } })
                LabeledSlider("音效 SE", settings.seVolume, 0..100, settings.seVolume.toString(),
                    remember(onChange) { { v -> onChange { s -> s.copy(seVolume = v) } } })
                LabeledSlider("语音 Voice", settings.voiceVolume, 0..100, settings.voiceVolume.toString(),
                    remember(onChange) { { v -> onChange { s -> s.copy(voiceVolume = v) } } })
            }

            // Show the AI section only when an AI controller was provided.
            if (aiController != null && (activeCategory == ConfigCategory.ALL || activeCategory == ConfigCategory.AI)) {
                // gameSession is forwarded as given; it is null when the panel is opened through
                // ConfigScreen.
                AiSettingsSection(settings, onChange, aiController, gameSession)
            }

            // Update settings appear only when an update controller was provided.
            if (activeCategory == ConfigCategory.ALL || activeCategory == ConfigCategory.UPDATE) {
                if (updateController != null) {
                    UpdateSettingsSection(updateController)
                }
                // The feedback section is shown even without an update controller.
                AgentFeedbackSection(settings) { showDialog = true }
            }
        }
    }    // Column

        // Composed after the Column inside the Box so it sits above the panel; dismissing only
        // clears the flag.
        if (showDialog) {
            AgentFeedbackDialog(
                settings     = settings,
                onChange     = onChange,
                onDismiss    = { showDialog = false },
                version      = version,
                session      = gameSession,
            )
        }
    }    // Box
}

/**
 * Text-size controls: a preset row, a −/slider/+ adjuster with a percent readout, then the preview
 * card, all reporting through onSet. The incoming size is clamped first, so a stored value outside
 * TextScale's range still lands on valid controls.
 */
@Composable
private fun FontSizeSection(size: Int, lang: DisplayLang, onSet: (Int) -> Unit) {
    val cur = TextScale.clamp(size)
    // Presets row
    OptionRow("字号预设 Presets") {
        // Each preset button shows its name and percent; the clamped current value decides which
        // one is selected.
        Segmented(
            TextScale.PRESETS.map { (v, label) -> v to "$label $v%" },
            cur, onSet
        )
    }
    // Fine-grained adjuster: − [slider 70–150%, step 5] +
    // Compact: the label sits above the row instead of beside it.
    val compact = LocalCompact.current
    // In compact mode the label goes above the row, and the check in the row hides the inline
    // copy, so the label appears only once.
    if (compact) {
        Text("文字大小 Text size", color = Wa2Colors.Text, fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp))
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (!compact) Text("文字大小 Text size", color = Wa2Colors.Text, fontSize = 14.sp,
            modifier = Modifier.width(150.dp))
        // At TextScale.MIN the − button is disabled.
        val canDec = cur > TextScale.MIN
        StepButton("−", enabled = canDec) {
            onSet(TextScale.step(cur, false))
        }
        // The callback snaps the raw float to the nearest multiple of TextScale.STEP: with a step
        // of 5, 83.4 → round(16.68) = 17 → 85. steps = 15 gives 17 stop positions, one per step if
        // the range is 70..150.
        Slider(
            value = cur.toFloat(),
            onValueChange = { onSet(Math.round(it / TextScale.STEP) * TextScale.STEP) },
            valueRange = TextScale.MIN.toFloat()..TextScale.MAX.toFloat(),
            steps = 15,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            colors = SliderDefaults.colors(
                thumbColor = Wa2Colors.Accent, activeTrackColor = Wa2Colors.Accent),
        )
        // At TextScale.MAX the + button is disabled.
        val canInc = cur < TextScale.MAX
        StepButton("+", enabled = canInc) {
            onSet(TextScale.step(cur, true))
        }
        // Fixed width keeps the slider from shifting as the number gains digits.
        Text("$cur%", color = Wa2Colors.TextDim, fontSize = 13.sp,
            modifier = Modifier.width(if (compact) 48.dp else 56.dp),
            textAlign = TextAlign.End)
    }
    // Portrait screens get a separate preview card.
    val isPortrait = LocalIsPortrait.current
    FontPreviewCard(cur, lang, isPortrait)
}

/**
 * A 48 dp square button. When disabled it dims, and clickable(enabled = false) ignores taps, so
 * onClick never runs at a bound.
 */
@Composable
private fun StepButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier.size(48.dp).clip(shape)
            .background(if (enabled) Wa2Colors.Button else Color(0x22202030))
            .border(1.dp, if (enabled) Wa2Colors.AccentDim else Color(0x33FFFFFF), shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = if (enabled) Wa2Colors.Text else Wa2Colors.TextDim, fontSize = 22.sp)
    }
}

// Font preview card of the config screen: a live sample of the message window at the
// chosen font scale, as two columns or a single column, with a caption summarising the
// resulting layout. The portrait layout is handled by PortraitFontPreviewCard.
@Composable
private fun FontPreviewCard(percent: Int, lang: DisplayLang, portrait: Boolean = false) {
    // Portrait delegates entirely and returns, so none of the landscape code below runs for it.
    if (portrait) {
        PortraitFontPreviewCard(percent, lang)
        return
    }
    // Stage sizes below are multiplied by this factor.
    val t = TextScale.factor(percent)
    val density = LocalDensity.current
    // Two columns are used only for bilingual text; the base stage font is 28 px there and 30 px
    // for a single language.
    val twoCol = lang == DisplayLang.BOTH
    val textStage = (if (twoCol) 28f else 30f) * t
    // Per-line capacity comes from MessageLayout.lineCap: the column width with 19 for two
    // columns, or the single width with 34 otherwise. It is truncated to Int and used only in the
    // caption.
    val maxChars = (if (twoCol) MessageLayout.lineCap(MessageLayout.advColumnWidth(t), textStage, 19f)
                    else MessageLayout.lineCap(MessageLayout.advSingleWidth(), textStage, 34f)).toInt()
    // The line counts are fixed per layout and feed only the caption.
    val lines = if (twoCol) 4 else 3
    // The window height as a fraction of the stage height, from advTop down to 0.975; it shrinks
    // as advTop grows.
    val windowFrac = 0.975f - MessageLayout.advTop(t, twoCol)

    Column(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp)) {
        Text("实时预览 Preview", modifier = Modifier.padding(bottom = 4.dp),
            color = Wa2Colors.TextDim, fontSize = 12.sp)
        BoxWithConstraints(Modifier.fillMaxWidth().widthIn(max = 720.dp)) {
            // Stage coordinates are laid out on a 1152-px wide reference; scale them to the available width.
            val scale = with(density) { maxWidth.toPx() } / 1152f
            // Example: a card 720 dp wide at density 2 is 1440 px, so scale is 1.25, and a 28 px
            // stage font becomes 35 px, i.e. 17.5 dp. spOf does the same for sp, which also
            // divides by the font scale.
            fun dpOf(v: Float): Dp = with(density) { (v * scale).toDp() }
            fun spOf(v: Float): TextUnit = with(density) { (v * scale).toSp() }

            val shape = RoundedCornerShape(dpOf(14f))
            // The plate height is 1.5 × its 25 px name font, times t: 37.5 px when t is 1.
            val nameBarHeight = t * 25f * 1.5f
            // The name plate overlaps the top edge of the window frame by this much.
            val nameOverlap = 0.55f * nameBarHeight
            val fontSize = spOf(textStage)
            val lineHeight = spOf(textStage * 1.5f)

            // Total height is the window plus the overlap, so the plate at the top still fits
            // inside the card.
            Box(Modifier.fillMaxWidth().height(dpOf(windowFrac * 720f + nameOverlap))) {
                // The frame starts nameOverlap below the top. The plate, composed later in this
                // Box, spans 0 to nameBarHeight, so its lower 45% covers the frame's top edge.
                Box(
                    Modifier.fillMaxSize().padding(top = dpOf(nameOverlap))
                        .clip(shape)
                        .background(Color(0xFF0A1428))
                        .border(1.dp, Wa2Colors.AccentDim, shape)
                        .padding(start = dpOf(22f), top = dpOf(27.5f), end = dpOf(22f))
                ) {
                    if (twoCol) {
                        Row(Modifier.fillMaxSize()) {
                            Text(PREVIEW_CN,
                                modifier = Modifier.weight(1f), color = Wa2Colors.Text,
                                fontSize = fontSize, lineHeight = lineHeight)
                            // The gap is advColumnGap(t) wide with a faint 1 dp rule centred in
                            // it, and the weights split the rest evenly between the texts. The Row
                            // fills the frame, so fillMaxHeight has a bounded height to fill.
                            Box(
                                Modifier.width(dpOf(MessageLayout.advColumnGap(t))).fillMaxHeight(),
                                contentAlignment = Alignment.TopCenter,
                            ) {
                                Box(Modifier.width(1.dp).fillMaxHeight()
                                    .background(Wa2Colors.AccentDim.copy(alpha = 0.45f)))
                            }
                            Text(PREVIEW_JP,
                                modifier = Modifier.weight(1f), color = Wa2Colors.Text,
                                fontSize = fontSize, lineHeight = lineHeight)
                        }
                    } else {
                        // Single language: JP shows the Japanese sample, and any other value the
                        // Chinese one.
                        Text(
                            if (lang == DisplayLang.JP) PREVIEW_JP
                            else PREVIEW_CN,
                            color = Wa2Colors.Text, fontSize = fontSize, lineHeight = lineHeight,
                        )
                    }
                }
                // With no top padding, the plate starts at the card's top edge.
                Box(
                    Modifier.padding(start = dpOf(22f))
                        .height(dpOf(nameBarHeight))
                        .clip(RoundedCornerShape(dpOf(8f)))
                        .background(Color(0xFF16284A))
                        .padding(horizontal = dpOf(22f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The name font is 25 px × t, scaled like the rest.
                    Text(PREVIEW_NAME, color = Wa2Colors.Name, fontSize = spOf(t * 25f))
                }
            }
        }
        // The preset name is appended only when presetLabel returns one.
        val suffix = TextScale.presetLabel(percent)?.let { " · $it" } ?: ""
        // The window share is windowFrac × 100 rounded; for example, 0.3 shows as 30%.
        Text(
            "$percent%$suffix · ${lines}行 × ≤${maxChars}字/行 · 窗口 Window ${(windowFrac * 100).roundToInt()}%",
            modifier = Modifier.padding(top = 4.dp), color = Wa2Colors.TextDim, fontSize = 12.sp,
        )
    }
}

/**
 * Portrait preview built in dp from the design sizes times sc, rather than scaled to the card
 * width; BoxWithConstraints supplies only maxWidth. It chooses two columns, stacked bilingual text
 * or a single text, then captions the size, the layout and the per-line cap.
 */
@Composable
private fun PortraitFontPreviewCard(percent: Int, lang: DisplayLang) {
    val f = TextScale.factor(percent)
    val density = LocalDensity.current
    // Scale applied to the design-page dimensions so the preview is shown at real size
    val sc = PREVIEW_DECK_SCALE

    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text("实时预览 Preview · 实际大小 1:1", color = Wa2Colors.TextDim, fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 4.dp))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Converts a dp amount to sp at the current density and font scale, so text sizes
            // match the dp boxes around them.
            fun spOfDp(v: Float): TextUnit = with(density) { v.dp.toSp() }

            val isBoth = lang == DisplayLang.BOTH
            // Edge padding in dp; availW removes it from both sides.
            val pedge = 22f * sc
            val availW = maxWidth.value - 2 * pedge
            val textPreviewDp = (if (isBoth) 28f else 30f) * sc * f
            // Example: with sc ≈ 0.572 and f = 1, a character is 28 × sc ≈ 16.0 dp, so each column
            // needs about 304 dp. A 400 dp card (availW ≈ 374.8) therefore stacks the texts for
            // any non-negative gap.
            val innerGapPreview = MessageLayout.advColumnGap(f) * sc
            // Side-by-side columns only when each column still fits 19 characters
            val isAdv = isBoth && (availW - innerGapPreview) / 2f >= textPreviewDp * 19f
            // Two columns split the width after the gap, with 19 passed to lineCap. Otherwise the
            // full width is reduced by how far the glyph size exceeds the edge padding (never
            // below zero), with 34.
            val capPreview = (if (isAdv) {
                MessageLayout.lineCap((availW - innerGapPreview) / 2f, textPreviewDp, 19f)
            } else {
                MessageLayout.lineCap(availW - maxOf(0f, textPreviewDp - pedge), textPreviewDp, 34f)
            }).toInt()
            val textSp = spOfDp(textPreviewDp)
            val lineHeightSp = spOfDp(textPreviewDp * 1.5f)
            // The emblem height is 1.4 × the 25-unit name size, times sc and f.
            val embDp = sc * 25f * f * 1.4f
            // The message box is pushed down so the emblem overlaps its top edge
            val boxTop = 0.55f * embDp
            // Corner radius scaled by sc like the other design sizes.
            val boxShape = RoundedCornerShape((sc * 14f).dp)

            Column(
                Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The box column is pushed down by boxTop, and the emblem composed after it starts
                // at the top, so the emblem's lower 45% overlaps the frame.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Column(
                        Modifier.fillMaxWidth().padding(top = boxTop.dp)
                            .clip(boxShape)
                            .background(Color(0xFF0A1428))
                            .border(1.dp, Wa2Colors.AccentDim, shape = boxShape)
                            .padding(start = pedge.dp, end = pedge.dp, top = (1.25f * pedge).dp, bottom = (0.6f * pedge).dp),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                    ) {
                        if (isAdv) {
                            // IntrinsicSize.Min gives the Row the taller text's height, which the
                            // divider's fillMaxHeight needs. Here the Row sits in a wrap-content
                            // Column, unlike in the landscape card.
                            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                                Text(PREVIEW_CN, color = Wa2Colors.Text, fontSize = textSp, lineHeight = lineHeightSp, modifier = Modifier.weight(1f))
                                Box(Modifier.width(innerGapPreview.dp).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
                                    Box(Modifier.width(1.dp).fillMaxHeight().background(Wa2Colors.AccentDim.copy(alpha = 0.45f)))
                                }
                                Text(PREVIEW_JP, color = Wa2Colors.Text, fontSize = textSp, lineHeight = lineHeightSp, modifier = Modifier.weight(1f))
                            }
                        } else if (isBoth) {
                            // Chinese above, Japanese below, separated by a thin line
                            Text(PREVIEW_CN, color = Wa2Colors.Text, fontSize = textSp, lineHeight = lineHeightSp)
                            // Stacked mode puts an 18 dp band between the texts, with a full-width
                            // 1 dp rule centred in it.
                            Box(Modifier.fillMaxWidth().height(PREVIEW_STACKED_GAP_DP.dp), contentAlignment = Alignment.Center) {
                                Box(Modifier.fillMaxWidth().height(1.dp).background(Wa2Colors.AccentDim.copy(alpha = 0.45f)))
                            }
                            Text(PREVIEW_JP, color = Wa2Colors.Text, fontSize = textSp, lineHeight = lineHeightSp)
                        } else {
                            // Single language, chosen as in the landscape card.
                            Text(if (lang == DisplayLang.JP) PREVIEW_JP else PREVIEW_CN, color = Wa2Colors.Text, fontSize = textSp, lineHeight = lineHeightSp)
                        }
                    }

                    // Emblem box with the speaker name
                    Box(
                        Modifier.padding(start = pedge.dp).height(embDp.dp)
                            .clip(RoundedCornerShape((sc * 8f).dp)).background(Color(0xFF16284A))
                            .border(1.dp, Wa2Colors.AccentDim, shape = RoundedCornerShape((sc * 8f).dp))
                            .padding(horizontal = pedge.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Speaker name at sc × 25 × f.
                        Text(PREVIEW_NAME, color = Wa2Colors.Name, fontSize = spOfDp(sc * 25f * f))
                    }
                }
                // Caption: size label (with named preset if any), layout mode and characters per line
                val presetName = TextScale.presetLabel(percent)
                // The preset name is added after a dot when presetLabel returns one.
                val sizeLabel = "$percent%" + (if (presetName != null) " · $presetName" else "")
                // The label mirrors the branch that drew the text: two columns, stacked, or one
                // language.
                val layoutLabel = when {
                    isAdv -> "双栏"
                    isBoth -> "中日上下排"
                    else -> "单语"
                }
                Text("$sizeLabel · $layoutLabel · ≤${capPreview}字/行", color = Wa2Colors.TextDim, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * In compact mode the label goes on its own line and the control gets the full width below it.
 * Otherwise the row is at least 52 dp tall, and the label gets at least 150 dp plus a 12 dp gap.
 */
@Composable
fun OptionRow(label: String, content: @Composable () -> Unit) {
    // Compact: a stacked layout — label on its own line, control in a full-width row below.
    // Otherwise: a side-by-side row with a minimum-width label column.
    if (LocalCompact.current) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(
                label, color = Wa2Colors.Text, fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                content()
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label, color = Wa2Colors.Text, fontSize = 14.sp,
                modifier = Modifier.widthIn(min = 150.dp).padding(end = 12.dp),
            )
            content()
        }
    }
}

/**
 * The tap target is at least 48 dp each way around the small ✕ glyph, and it calls onClose
 * directly.
 */
@Composable
fun CloseButton(onClose: () -> Unit) {
    Box(modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp).clickable(onClick = onClose),
        contentAlignment = Alignment.Center) {
        Text("✕", color = Wa2Colors.Text, fontSize = 22.sp)
    }
}
