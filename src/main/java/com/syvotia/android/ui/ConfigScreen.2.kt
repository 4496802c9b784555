package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.ai.AiLearningController
import com.syvotia.android.data.DisplayLang
import com.syvotia.android.data.OrientationMode
import com.syvotia.android.data.Settings
import com.syvotia.android.data.WindowMode
import com.syvotia.android.game.GameSession
import com.syvotia.android.update.UpdateController
import java.util.Locale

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
    version:          String?               = updateController?.currentVersion ?: "1.4.15",
    category:         ConfigCategory        = ConfigCategory.ALL
) {
    val hasAi = aiController != null
    // The AI tab is offered only when a controller exists and always sits before UPDATE. The list
    // is rebuilt only when that presence changes.
    val categories = remember(hasAi) {
        buildList {
            add(ConfigCategory.ALL)
            add(ConfigCategory.TEXT_DISPLAY)
            add(ConfigCategory.AUDIO)
            if (hasAi) add(ConfigCategory.AI)
            add(ConfigCategory.UPDATE)
        }
    }
    // Keyed on the category argument, so a new category from the caller resets the selection,
    // while a user pick survives recreation until then.
    var selectedCategory by rememberSaveable(category) { mutableStateOf(category) }
    // A saved category that is not offered (e.g. AI without a controller) falls back to ALL.
    val activeCategory = if (selectedCategory in categories) selectedCategory else ConfigCategory.ALL
    val scrollState  = rememberScrollState()
    // One scroll state is shared by every category, so switching tabs jumps back to the top
    // instead of keeping the previous tab's offset.
    LaunchedEffect(activeCategory) { scrollState.scrollTo(0) }
    // Saveable, so an open feedback dialog stays open across configuration changes.
    var showDialog   by rememberSaveable { mutableStateOf(false) }
    // Compact layouts use 16 dp side padding instead of 32 dp.
    val compact      = localCompact.current

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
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
            Text("设置 Config  コンフィグ",
                color = Wa2Colors.Text, fontSize = 22.sp,
                modifier = Modifier.weight(1f))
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
            categories.forEach { category ->
                val selected = category == activeCategory
                val shape = RoundedCornerShape(18.dp)
                Box(
                    modifier = Modifier
                        .heightIn(min = 38.dp)
                        .clip(shape)
                        .background(if (selected) Wa2Colors.Accent else Color(0x66203050))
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

        // weight(1f) gives the sections only the height left under the title and tabs, so they
        // scroll within it rather than pushing past the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
        ) {
            if (activeCategory == ConfigCategory.ALL || activeCategory == ConfigCategory.TEXT_DISPLAY) {
                SectionTitle("文字 Text")
                // With instantText on, the label reads "Instant", but the slider still edits
                // textSpeed.
                LabeledSlider("文字速度 Text speed", settings.textSpeed, 5..120,
                    if (settings.instantText) "瞬间 Instant" else "${settings.textSpeed}/s",
                    remember(onChange) { { v -> onChange { s -> s.copy(textSpeed = v) } } })
                // The slider works in tenths of a second: 3..60 maps to 300..6000 ms, so position
                // 25 stores 2500 and shows "2.5 s". Integer division drops the remainder, so 2550
                // ms sits at 25. Locale.ROOT keeps the dot as the decimal separator.
                LabeledSlider("自动速度 Auto delay", settings.autoDelayMs / 100, 3..60,
                    "%.1f s".format(Locale.ROOT, settings.autoDelayMs / 1000f),
                    remember(onChange) { { v -> onChange { s -> s.copy(autoDelayMs = v * 100) } } })
                FontSizeSection(
                    settings.textScale,
                    settings.lang,
                    remember(onChange) { { v -> onChange { s -> s.withTextScale(v) } } }
                )
                OptionRow("对话框不透明度预设") {
                    Segmented(
                        options  = WINDOW_OPACITY_PRESETS,
                        selected = settings.windowOpacity,
                        onSelect = remember(onChange) { { v -> onChange { s -> s.copy(windowOpacity = v) } } }
                    )
                }
                // This slider and the presets above both write windowOpacity, so moving either one
                // moves the other.
                LabeledSlider("窗口透明度 Window", settings.windowOpacity, 0..100,
                    "${settings.windowOpacity}%",
                    remember(onChange) { { v -> onChange { s -> s.copy(windowOpacity = v) } } })
                SectionTitle("显示 Display")
                OptionRow("屏幕方向 Orientation") {
                    Segmented(
                        options  = OrientationMode.entries.map { it to it.label },
                        selected = settings.orientation,
                        onSelect = remember(onChange) { { v -> onChange { s -> s.copy(orientation = v) } } }
                    )
                }
                Text("竖屏（默认）：画面保持 16:9，台词显示在下方阅读区",
                    color = Wa2Colors.TextDim, fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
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
                OptionRow("快进 Skip") {
                    Segmented(
                        options  = listOf(false to "仅已读 Read only (既読)", true to "全部 All"),
                        selected = settings.skipAll,
                        onSelect = remember(onChange) { { v -> onChange { s -> s.copy(skipAll = v) } } }
                    )
                }
            }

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
                // aiController is non-null here because of the check above.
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

        // Placed in the Box after the Column so the dialog draws over the settings content.
        if (showDialog) {
            AgentFeedbackDialog(
                settings     = settings,
                onChange     = onChange,
                onDismiss    = { showDialog = false },
                version      = version,
                gameSession  = gameSession,
            )
        }
    }    // Box
}
