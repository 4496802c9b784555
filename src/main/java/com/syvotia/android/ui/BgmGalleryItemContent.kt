package com.syvotia.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.audio.AudioEngine
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.BgmTrackEntry
import java.util.Locale

/** One row of the BGM gallery list: slot badge, title/credits and loop info. */
@Composable
internal fun LazyItemScope.BgmGalleryItemContent(
    items: List<BgmTrackEntry>,
    index: Int,
    showAll: Boolean,
    system: SystemData,
    assets: Wa2Assets,
    currentSlotState: MutableIntState,
    isPlayingState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    audio: AudioEngine,
    introLoopSlotsState: MutableState<Set<Int>>,
) {
    val currentSlot by currentSlotState
    val isPlaying by isPlayingState
    val isPaused by isPausedState
    val introLoopSlots by introLoopSlotsState
    // Throws if index is outside items, so callers must pass an index taken from this same list.
    val entry = items[index]
    // showAll makes every row look unlocked and clickable, whatever the saved progress says.
    val unlocked = showAll || entry.isUnlocked(system)
    // The row counts as current only while isPlaying is true; a matching slot with playback
    // stopped is drawn like any other row.
    val current = entry.slotNumber == currentSlot && isPlaying
    val isLoop = entry.slotNumber in introLoopSlots
    val rowShape = RoundedCornerShape(10.dp)
    val bgColor = when {
        current -> Wa2Colors.ButtonActive
        unlocked -> Color(0xCC101B30)
        else -> Color(0x660B1220)
    }
    val borderColor = if (current) Wa2Colors.Accent else Wa2Colors.Border
    // Clip comes before background and clickable so the fill and the touch ripple follow the
    // rounded corners. Padding comes after clickable, so the whole row, padding included, is
    // tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(bgColor)
            .border(BorderStroke(if (current) 1.5.dp else 1.dp, borderColor), rowShape)
            .clickable(
                enabled = unlocked,
                onClick = {
                    entry.seekAndPlay(showAll, system, assets, audio, currentSlotState, isPlayingState, isPausedState)
                },
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(32.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(
                    if (current) Wa2Colors.Accent.copy(alpha = 0.22f)
                    else Color(0x44000000),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Locale.ROOT keeps ASCII digits on any device locale, e.g. slot 7 shows "#07". Only
            // the current row swaps the number for a pause or note glyph.
            Text(
                text = if (current) (if (isPaused) "⏸" else "♪")
                else "#%02d".format(Locale.ROOT, entry.slotNumber),
                color = if (current) Wa2Colors.Accent else Wa2Colors.TextDim,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // weight(1f) gives the title column whatever width is left, so the right-hand column keeps
        // its natural width. Long titles are cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = if (unlocked) entry.titleJp
                else "？？？（未解锁 Locked）",
                color = if (unlocked) Wa2Colors.Text else Wa2Colors.TextDim,
                fontSize = 15.sp,
                fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = if (unlocked) entry.creditsJp
                else "在游戏正篇中播放该曲目后自动解锁",
                color = Wa2Colors.TextDim,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = entry.badgeLabel(system),
                color = if (current) Wa2Colors.Accent else Wa2Colors.TextDim,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
            // Slots listed in introLoopSlots get the A→B loop label; all others get the
            // single-track loop label.
            Text(
                text = if (isLoop) "A→B 无缝循环" else "单曲循环 Loop",
                color = Wa2Colors.TextDim.copy(alpha = 0.8f),
                fontSize = 10.sp,
            )
        }
    }
}
