package com.syvotia.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.core.update.ReleaseInfo
import java.util.Locale

/**
 * Releaseをスクロール領域付きで本文表示（本文が空なら何も表示しない）。
 */
@Composable
private fun ReleaseNotes(info: ReleaseInfo) {
    // Trimming first means a body of only whitespace counts as empty, so the title is not shown
    // either.
    val body = info.body.trim()
    if (body.isEmpty()) return
    // The height is capped at 180dp and longer notes scroll inside it. The inner padding comes
    // after verticalScroll, so it scrolls along with the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .heightIn(max = 180.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0x33000000))
            .verticalScroll(rememberScrollState())
            .padding(10.dp),
    ) {
        Text(info.title, color = Wa2Colors.Text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Text(
            body,
            color = Wa2Colors.TextDim,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

@Composable
private fun UpdateButton(
    text: String,
    primary: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // One shape is shared by clip and border so the outline follows the clipped corners.
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(
                when {
                    // The disabled check comes first, so a disabled primary button gets the grey
                    // fill, not the accent.
                    !enabled -> Color(0x33202020)
                    primary -> Wa2Colors.Accent
                    else -> Wa2Colors.Button
                },
            )
            .border(
                BorderStroke(1.dp, if (enabled) Wa2Colors.AccentDim else Color(0x33FFFFFF)),
                shape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = when {
                // The disabled check comes first here too, so a disabled primary label is dimmed.
                !enabled -> Wa2Colors.TextDim
                primary -> Wa2Colors.Night
                else -> Wa2Colors.Text
            },
            fontSize = 14.sp,
            fontWeight = if (primary) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Divides by 1,048,576 and shows one decimal, e.g. 5,242,880 bytes gives "5.0 MB". Locale.ROOT
 * keeps "." as the decimal mark on every device.
 */
private fun mb(bytes: Long): String =
    String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)
