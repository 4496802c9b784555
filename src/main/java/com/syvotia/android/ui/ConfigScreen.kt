package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvotia.android.ai.AiLearningController
import com.syvotia.android.data.Settings
import com.syvotia.android.game.AiBreakdownOverlay
import com.syvotia.android.update.UpdateController

/** 预览文案。 */
private const val PREVIEW_CN = "「……啊，下雪了呢。今年的冬天，好像也会很冷吧。」"
private const val PREVIEW_JP = "「……あ、雪だね。今年の冬も、きっと寒くなるね」"
private const val PREVIEW_NAME = "雪菜"

/** 并排预览的纵向间距（dp）。 */
private const val PREVIEW_STACKED_GAP_DP = 18f

/** 预览卡缩放。*/
private const val PREVIEW_DECK_SCALE = 0.57222223f

/** 窗口透明度预设档位（不透明度百分比 → 简述）。*/
val WINDOW_OPACITY_PRESETS = listOf(85 to "清晰 85%", 70 to "原作 70%", 50 to "通透 50%")

@Composable
fun ConfigScreen(
    settings: Settings,
    onChange: (Settings.() -> Settings) -> Unit,
    onClose: () -> Unit,
    controller: AiLearningController? = null,
    updateController: UpdateController? = null,
    /** 当前生效的分类标签。*/
    category: ConfigCategory = ConfigCategory.ALL,
) {
    // 面板盖满全屏，AI 解析打开时在其上叠加覆盖层。
    val breakdown = controller?.breakdown
    Box(
        modifier = Modifier.fillMaxSize().background(Wa2Colors.Night),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws its children in order, so the panel must come first for the overlay to draw
        // above it.
        ConfigPanel(
            settings = settings,
            onChange = onChange,
            onClose = onClose,
            controller = controller,
            updateController = updateController,
            category = category,
        )
        // Checking controller as well lets it be used as non-null below, because the compiler
        // cannot infer that from breakdown alone.
        if (breakdown != null && controller != null) {
            // The callbacks are remembered and recreated only when onChange or controller changes.
            // Dismissing and requesting apply both close with null.
            AiBreakdownOverlay(
                revealed = breakdown,
                controller = controller,
                persona = controller.persona,
                onApplyPreset = remember(onChange) { { id -> onChange { copy(presetId = id) } } },
                null,
                onDismiss = remember(controller) { { controller.close(null) } },
                onRequestApply = remember(controller) { { controller.close(null) } },
            )
        }
    }
}

/**
 * Puts an 8dp gap between adjacent children.
 */
val PanelSpacing = Arrangement.spacedBy(8.dp)
