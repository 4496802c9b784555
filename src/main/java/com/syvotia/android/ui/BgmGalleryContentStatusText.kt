package com.syvotia.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.syvotia.core.gallery.BgmTrackEntry
import java.util.Locale

// Status line (play state and active track) plus the credits line below it.
internal fun bgmGalleryContentStatusText(
    activeEntry: BgmTrackEntry?,
    isPlaying: MutableState<Boolean>,
    isPaused: MutableState<Boolean>,
): @Composable (Modifier) -> Unit = { m ->
    Column(modifier = m) {
        val str: String
        // A paused track still counts as playing here, so it stays shown and accented. isPaused
        // only changes the label.
        if (activeEntry != null && isPlaying.value) {
            val string: String = if (isPaused.value) {
                "\u5df2\u6682\u505c Paused"
            } else {
                "\u6b63\u5728\u64ad\u653e Now Playing"
            }
            // Locale.ROOT keeps the number formatting the same on every device locale. %02d pads
            // the slot, so 7 shows as #07 and 123 as #123.
            str = String.format(
                Locale.ROOT,
                string + "  \u00b7  #%02d  %s",
                activeEntry.slotNumber,
                activeEntry.titleJp,
            )
        } else {
            str = "\u672a\u64ad\u653e Stopped  \u00b7  \u70b9\u51fb\u4efb\u610f\u66f2\u76ee\u5f00\u59cb\u6b23\u8d4f Tap any track to play"
        }
        // Uses the same condition as the label, so the accent color appears only while a track is
        // shown.
        Text(
            text = str,
            color = if (activeEntry != null && isPlaying.value) Wa2Colors.Accent else Wa2Colors.Text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Falls back to the fixed hint when there is no active entry or its creditsJp is null.
        Text(
            text = activeEntry?.creditsJp
                ?: "\u652f\u6301\u539f\u7248 BGM_nnn_A \u524d\u594f \u2192 BGM_nnn_B \u65e0\u7f1d\u5faa\u73af\u64ad\u653e",
            color = Wa2Colors.TextDim,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
