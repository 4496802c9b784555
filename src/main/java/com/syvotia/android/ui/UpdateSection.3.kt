package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.syvotia.android.update.UpdateController
import com.syvotia.android.update.UpdateState

/**
 * Update pill: shows a label for the current [UpdateState] of [update].
 *
 * - Idle / Error  → "检查更新 Update"
 * - Checking      → "检查中… Checking"
 * - UpToDate      → "已是最新 ✓ Up to date"
 * - Available     → accent pill "发现新版本 vX · 点击下载"
 * - Downloading   → "下载中 Downloading" with the percentage, or the downloaded size when the total is unknown
 * - Downloaded    → accent pill "安装 vX Install"
 *
 * Tapping the pill calls [onClick].
 */
@Composable
fun UpdatePill(
    update: UpdateController,
    onClick: () -> Unit,
) {
    val state = update.state
    // This flag sets both the fill and the text colour. Keep the two in step so the label stays
    // readable on the accent pill.
    val highlight = state is UpdateState.Available || state is UpdateState.Downloaded
    // In Downloading, a fraction of 0.374 shows as "37%". With no fraction, the downloaded size is
    // shown instead.
    val label = when (state) {
        // Error has no label of its own and shows the same text as Idle.
        UpdateState.Idle, is UpdateState.Error -> "检查更新 Update"
        UpdateState.Checking -> "检查中… Checking"
        is UpdateState.UpToDate -> "已是最新 ✓ Up to date"
        is UpdateState.Available -> "发现新版本 v${state.latest.version} · 点击下载"
        is UpdateState.Downloading ->
            "下载中 Downloading " + (
                    state.fraction?.let { "${Math.round(it * 100)}%" }
                        ?: mb(state.downloadedBytes))
        is UpdateState.Downloaded -> "安装 v${state.latest.version} Install"
    }
    // One shape serves both clip and border, so the outline follows the same 18dp corners as the
    // fill.
    val shape = RoundedCornerShape(18.dp)
    // Modifier order matters here. Clip comes before background so the fill takes the rounded
    // shape. Clickable comes before padding so the padded area is tappable too.
    Box(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .clip(shape)
            .background(if (highlight) Wa2Colors.Accent else Wa2Colors.Button)
            .border(BorderStroke(1.dp, Wa2Colors.AccentDim), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (highlight) Wa2Colors.Night else Wa2Colors.Text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
