package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.update.UpdateController
import com.syvotia.android.update.UpdateState

// Update dialog: a centred panel with a title row and close button, the current
// version, a scrolling status area and an optional feedback button.
@Composable
fun UpdateDialog(
    update: UpdateController,
    onDismiss: () -> Unit,
    onOpenFeedback: (() -> Unit)? = null,
) {
    // Remembered so the same source survives recomposition; with indication set to null, tapping
    // the scrim shows no ripple.
    val scrimInteraction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xAA000000)) // dim scrim over the whole screen
            // tap outside the card to dismiss (blocked while a download is running)
            .clickable(
                interactionSource = scrimInteraction,
                indication = null,
            ) { if (update.state !is UpdateState.Downloading) onDismiss() }
            .screenSafePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // One shape is shared by clip and border so the outline matches the clipped corners.
        val cardShape = RoundedCornerShape(14.dp)
        // Compact layouts narrow both the outer margin and the inner padding.
        val compact = LocalCompact.current
        // Modifier order matters here. The first padding is an outer margin around the card. Clip
        // comes before background and clickable so both follow the rounded corners. The last
        // padding is inside the clickable, so taps on the card's inner padding are still swallowed
        // and never reach the scrim.
        Column(
            Modifier
                .padding(horizontal = if (compact) 12.dp else 24.dp, vertical = 24.dp)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clip(cardShape)
                .background(Wa2Colors.Panel)
                .border(BorderStroke(1.dp, Wa2Colors.AccentDim), cardShape)
                // swallow taps inside the card (don't dismiss)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {}
                .padding(horizontal = if (compact) 16.dp else 20.dp, vertical = 12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title fill the spare width, which keeps the close button at
                // the right edge.
                Text(
                    "版本更新 App Update",
                    fontSize = 20.sp,
                    color = Wa2Colors.Text,
                    modifier = Modifier.weight(1f),
                )
                // Unlike the scrim tap, this passes onDismiss with no check on the download state.
                CloseButton(onDismiss)
            }
            Text(
                "当前版本 Current: v${update.currentVersion}",
                fontSize = 12.sp,
                color = Wa2Colors.TextDim,
            )
            // scrollable status area with the optional feedback action
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                UpdateStatusBlock(update, false, onDismiss)
                if (onOpenFeedback != null) {
                    FlowRow(
                        Modifier.fillMaxWidth().padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        UpdateButton("发送反馈给 Agent", onClick = onOpenFeedback)
                    }
                }
            }
        }
    }
}
