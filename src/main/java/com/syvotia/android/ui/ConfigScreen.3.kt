package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.data.DisplayLang
import com.syvotia.core.text.TextScale

@Composable
private fun FontSizeSection(size: Int, lang: DisplayLang, onSet: (Int) -> Unit) {
    // Every control below reads this value rather than size, so the buttons, slider, label and
    // preview stay in agreement.
    val cur = TextScale.clamp(size)
    // Presets row
    OptionRow("字号预设 Presets") {
        Segmented(
            TextScale.PRESETS.map { (v, label) -> v to "$label $v%" },
            cur, onSet
        )
    }
    // Fine-grained adjuster: − [slider 70–150%, step 5] +
    // Compact: the label sits above the row instead of beside it.
    val compact = LocalCompact.current
    if (compact) {
        Text("文字大小 Text size", color = Wa2Colors.Text, fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp))
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Wide layout only. The compact layout shows this label above the row instead.
        if (!compact) Text("文字大小 Text size", color = Wa2Colors.Text, fontSize = 14.sp,
            modifier = Modifier.width(150.dp))
        // Matches the slider's lower end, so − is disabled at 70%.
        val canDec = cur > 70
        StepButton("−", enabled = canDec) {
            onSet(TextScale.step(cur, false))
        }
        // steps = 15 leaves 15 stops between the ends, so 17 positions 5% apart across 70–150.
        // onValueChange still snaps to a multiple of 5: 87.4 / 5 = 17.48 rounds to 17, giving 85.
        Slider(
            value = cur.toFloat(),
            onValueChange = { onSet(Math.round(it / 5) * 5) },
            valueRange = 70f..150f,
            steps = 15,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            colors = SliderDefaults.colors(
                thumbColor = Wa2Colors.Accent, activeTrackColor = Wa2Colors.Accent),
        )
        // Matches the slider's upper end, so + is disabled at 150%.
        val canInc = cur < 150
        StepButton("+", enabled = canInc) {
            onSet(TextScale.step(cur, true))
        }
        Text("$cur%", color = Wa2Colors.TextDim, fontSize = 13.sp,
            modifier = Modifier.width(if (compact) 48.dp else 56.dp),
            textAlign = TextAlign.End)
    }
    val isPortrait = LocalIsPortrait.current
    FontPreviewCard(cur, lang, isPortrait)
}

@Composable
private fun StepButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    // clickable(enabled = false) ignores taps, so onClick needs no check of its own. The colors
    // dim to show the state.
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
