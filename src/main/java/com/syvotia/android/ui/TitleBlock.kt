/*
 * Draws the replay screen's header: a fixed three-language title over a line of unlock counts.
 * Only unlockedCount and the two list sizes are read, and compact controls how the title wraps.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.syvotia.core.gallery.SceneReplayEntry

internal class TitleBlock(
    private val compact: Boolean,
    private val unlockedCount: Int,
    private val allEntries: List<SceneReplayEntry>,
    private val visibleEntries: List<SceneReplayEntry>,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        Column(m, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // In compact mode the title is held to one line and cut with an ellipsis; otherwise it
            // wraps without limit.
            Text(
                text = "场景回想  Scene Replay  ·  回想モード",
                color = Wa2Colors.Text,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                maxLines = if (compact) 1 else Int.MAX_VALUE,
                overflow = if (compact) TextOverflow.Ellipsis else TextOverflow.Clip,
            )
            // With 3 unlocked out of 40 entries and 12 visible, this line reads 3 / 40, then 12
            // for the current category.
            Text(
                text = "已解锁 $unlockedCount / ${allEntries.size} 幕  ·  当前分类 ${visibleEntries.size} 幕",
                color = Wa2Colors.TextDim,
                fontSize = 12.sp,
            )
        }
    }
}
