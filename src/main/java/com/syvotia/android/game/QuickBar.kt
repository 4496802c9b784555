package com.syvotia.android.game

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvotia.android.ui.Wa2Colors

// Visual quick-action button bars.
//   QuickColumn  — vertically scrolling column of minimum-width buttons.
//   QuickBarFill — horizontal row whose buttons share the available width equally.
//   QuickRow     — horizontally scrolling bar of fixed-width tappable chips.
//
// The width, font and label-fitting math is in `QuickBarLayout`; these composables only *call* it.

@Composable
private fun QuickButton(action: QuickAction, width: Dp) {
    val quickShape = RoundedCornerShape(8.dp)
    // Only a minimum size is set, so a long label widens the button past width. Clickable comes
    // before padding, so the 6 dp padding is part of the tap area, and the 48 dp minimum height
    // keeps every button at touch-target size.
    Box(
        modifier = Modifier
            .sizeIn(minWidth = width, minHeight = 48.dp)
            .clip(quickShape)
            .background(if (action.active) Wa2Colors.Accent.copy(alpha = 0.85f) else Color(0x99101A30))
            .border(1.dp, Wa2Colors.AccentDim, quickShape)
            .clickable(onClick = action.onClick)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = action.label,
            color = if (action.active) Wa2Colors.Night else Wa2Colors.Text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * Vertical column of buttons at least [width] wide.
 * Buttons stack with 6 dp gap and are vertically centred in the column.
 */
@Composable
fun QuickColumn(
    actions: List<QuickAction>,
    width: Dp,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier            = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty list yields an empty column.
        actions.forEach { action -> QuickButton(action, width) }
    }
}

/**
 * Equal-width horizontal row that fills the available width.
 */
@Composable
fun QuickBarFill(
    actions: List<QuickAction>,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val buttonWidth = QuickBarLayout.buttonWidth(maxWidth.value, actions.size)

        // The label style derived from the width-adaptive size.
        val labelStyle = LocalTextStyle.current.merge(
            TextStyle(
                fontSize = with(density) { QuickBarLayout.fontDp(buttonWidth).dp.toSp() },
                fontWeight = FontWeight.Medium,
                letterSpacing = with(density) { QuickBarLayout.LETTER_SPACING_DP.dp.toSp() },
                lineHeight = with(density) { QuickBarLayout.LINE_HEIGHT_DP.dp.toSp() },
            )
        )
        // Caches up to 32 layouts, because fitScale may remeasure the same label at several trial
        // scales on every recomposition.
        val measurer = rememberTextMeasurer(cacheSize = 32)
        // Passes raw pixel width and density, unlike buttonWidth above, which takes the dp value;
        // the two must not be swapped.
        val labelRoomPx = QuickBarLayout.labelRoomPx(constraints.maxWidth, actions.size, density.density)

        // Shrinks font size and letter spacing by [scale]; scales of 1 or more leave the style as is.
        fun TextStyle.scaled(scale: Float): TextStyle =
            if (scale < 1f) copy(fontSize = fontSize * scale, letterSpacing = letterSpacing * scale)
            else this

        // Rendered single-line pixel width of `s` in `style` (no padding).
        fun widthPx(measurer: TextMeasurer, s: String, style: TextStyle): Int =
            measurer.measure(text = s, style = style, softWrap = false, maxLines = 1).size.width

        // Real pixel width of `s` at the label style (shrink-to-fit only; no padding here).
        val widthOf: (String) -> Int = remember(measurer, labelStyle) {
            { s -> widthPx(measurer, s, labelStyle) }
        }

        // The 6.5 dp side padding here plus each cell's 1.5 dp gives 8 dp at both outer edges and
        // 3 dp between neighbouring buttons.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (action in actions) {
                val quickShape = RoundedCornerShape(8.dp)
                // Remembered per loop position, so a slot keeps its source when actions change.
                // The same source drives the outer click and the inner indication, which keeps the
                // ripple inside the rounded inner shape instead of the whole weighted cell with
                // its 1.5 dp padding.
                val interaction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .weight(1f)                    // shares the width equally
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = interaction,
                            indication = null,          // the button below paints its own press tint
                            role = Role.Button,
                            onClick = action.onClick,
                        )
                        .padding(horizontal = 1.5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clip(quickShape)
                            .background(if (action.active) Wa2Colors.Accent.copy(alpha = 0.85f) else Color(0x99101A30))
                            .border(1.dp, Wa2Colors.AccentDim, quickShape)
                            .indication(interaction, LocalIndication.current)  // ripple confined to the button
                            .padding(horizontal = QuickBarLayout.INNER_PAD_DP.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The text shown may differ from action.label; it is chosen from the room
                        // and the unscaled widths.
                        val label = QuickBarLayout.displayLabel(action, labelRoomPx, widthOf)
                        // Measured at the unscaled label style; fitScale compares this to
                        // labelRoomPx and only remeasures through the lambda at trial scales.
                        val naturalPx = widthOf(label)

                        // Scale chosen so the label fits the room available to it.
                        val fitScale = QuickBarLayout.fitScale(
                            naturalPx,
                            labelRoomPx,
                        ) { scale -> widthPx(measurer, label, labelStyle.scaled(scale)) }

                        // Kept to one unwrapped line with visible overflow, so a label that still
                        // does not fit after scaling draws past the button rather than being cut
                        // or ellipsized.
                        Text(
                            text = label,
                            color = if (action.active) Wa2Colors.Night else Wa2Colors.Text,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Visible,
                            softWrap = false,
                            maxLines = 1,
                            style = labelStyle.scaled(fitScale),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Scrollable horizontal row of 52 dp wide buttons spaced 4 dp apart.
 */
@Composable
fun QuickRow(
    actions: List<QuickAction>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 52 dp is a minimum; chips with longer labels grow wider, and the scroll state keeps the
        // row usable when they overflow.
        for (action in actions) QuickButton(action, 52.dp)
    }
}
