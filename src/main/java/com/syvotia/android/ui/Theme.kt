/*
 * Shared Compose building blocks drawn in the Wa2Colors palette: a dark Material theme wrapper, a
 * menu button, a segmented pill selector, a labelled integer slider and a section heading. None of
 * them keeps its own value. Each draws what the caller passes in and reports taps or drags through
 * a callback (onClick, onSelect, onChange), so the caller must feed the new value back for the
 * display to change. LabeledSlider reads LocalCompact from the composition to choose between a
 * stacked layout and a single row.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dark theme built from the Wa2Colors palette. */
@Composable
fun Wa2Theme(content: @Composable () -> Unit) {
    // Only these six colour roles are overridden, and every other role keeps the darkColorScheme
    // default. Background and surface share Night, so surfaces do not stand out from the screen
    // behind them.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Wa2Colors.Accent,
            onPrimary = Wa2Colors.Night,
            background = Wa2Colors.Night,
            onBackground = Wa2Colors.Text,
            surface = Wa2Colors.Night,
            onSurface = Wa2Colors.Text,
        ),
        content = content,
    )
}

/**
 * WA2 menu-style button: translucent fill with a thin border; only clickable when enabled. With
 * [fill] it takes the full width it is given.
 */
@Composable
fun MenuButton(
    title: String,
    subtitle: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    fill: Boolean = false,
    onClick: () -> Unit,
) {
    // The same shape is used for clip and border, so the fill, the ripple and the outline all
    // follow the rounded corners.
    val shape = RoundedCornerShape(10.dp)
    // Modifier order matters here. The caller's modifier wraps everything, and clip comes before
    // background so the fill is rounded. Clickable sits before padding, so the padded area is part
    // of the touch target.
    Column(
        modifier = modifier
            .then(if (fill) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = 52.dp)
            .clip(shape)
            .background(
                if (enabled) Wa2Colors.Button
                else Color(0x33202030)
            )
            .border(
                BorderStroke(
                    1.dp,
                    if (enabled) Wa2Colors.AccentDim else Color(0x33FFFFFF)
                ),
                shape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Compact mode shrinks the title from 18 to 15 sp and the horizontal padding from 20 to 12
        // dp.
        Text(
            title,
            color = if (enabled) Wa2Colors.Text else Wa2Colors.TextDim,
            fontSize = (if (compact) 15 else 18).sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        // The subtitle is left out only when it is null; an empty string still adds an empty Text
        // below the title.
        if (subtitle != null) {
            Text(
                subtitle,
                color = Wa2Colors.TextDim,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Segmented selector (pill row). */
@Composable
fun <T> Segmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(8.dp)
    // Scrolling is applied after clip and border, so the outline frames the visible window while
    // overflowing options scroll inside it.
    Row(
        modifier = modifier
            .clip(shape)
            .border(1.dp, Wa2Colors.AccentDim, shape)
            .horizontalScroll(rememberScrollState()),
    ) {
        options.forEach { (value, label) ->
            val sel = value == selected
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .background(if (sel) Wa2Colors.Accent else Color.Transparent)
                    .clickable { onSelect(value) }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (sel) Wa2Colors.Night else Wa2Colors.Text,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/** A labelled slider with a value text; stacked layout in compact mode. */
@Composable
fun LabeledSlider(
    label: String,
    value: Int,
    range: IntRange,
    valueText: String,
    onChange: (Int) -> Unit,
) {
    val compact = LocalCompact.current
    if (compact) {
        // Label and value on the first line, the slider full-width below with
        // a 48 dp minimum touch height.
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    color = Wa2Colors.Text,
                    fontSize = 14.sp,
                )
                Text(
                    valueText,
                    color = Wa2Colors.TextDim,
                    fontSize = 13.sp,
                    textAlign = TextAlign.End,
                )
            }
            // The slider has no steps, so it moves continuously. Each float is truncated by toInt,
            // so dragging to 4.9 reports 4, and repeated calls with the same Int are possible.
            Slider(
                value = value.toFloat(),
                onValueChange = { onChange(it.toInt()) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                valueRange = range.first.toFloat()..range.last.toFloat(),
                colors = SliderDefaults.colors(
                    thumbColor = Wa2Colors.Accent,
                    activeTrackColor = Wa2Colors.Accent,
                ),
            )
        }
        // Returning here keeps the wide row below from also being emitted.
        return
    }
    // Wide layout: a 150 dp label, the slider taking the remaining width, and a 72 dp
    // right-aligned value. Sliders in consecutive rows therefore start and end at the same x
    // positions.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label, modifier = Modifier.width(150.dp), color = Wa2Colors.Text, fontSize = 14.sp
        )
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.toInt()) },
            modifier = Modifier.weight(1f),
            valueRange = range.first.toFloat()..range.last.toFloat(),
            colors = SliderDefaults.colors(
                thumbColor = Wa2Colors.Accent,
                activeTrackColor = Wa2Colors.Accent,
            ),
        )
        Text(
            valueText,
            modifier = Modifier.width(72.dp),
            color = Wa2Colors.TextDim,
            fontSize = 13.sp,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Section heading in bold accent colour, with more space above (12 dp) than below (4 dp) so it
 * sits closer to the controls that follow.
 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        color = Wa2Colors.Accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}
