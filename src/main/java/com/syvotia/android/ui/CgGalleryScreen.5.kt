/*
 * Navigates a list of CG groups and sizes the zoomable image area. The step helpers move a shared
 * pair of group and variation indices one place forward or back, wrapping at both ends, and reset
 * zoom and pan before each move. The fit and clamp functions assume a 16:9 image, so an offset
 * passed through clampPanOffset keeps the image inside the window at any scale. All state lives in
 * Compose mutable holders owned by the caller.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.core.gallery.CgGroup
import kotlin.math.max

/** Back to unzoomed, centred. */
private fun resetTransform(scale: MutableFloatState, offset: MutableState<Offset>) {
    scale.floatValue = 1f; offset.value = Offset.Zero
}

/** One step forward: the next variation, else the first variation of the next
 *  group, wrapping to the first group after the last. */
private fun stepNext(
    variation: Int, group: CgGroup, groups: List<CgGroup>,
    scale: MutableFloatState, offset: MutableState<Offset>,
    groupIndex: MutableIntState, variationIndex: MutableIntState,
) {
    resetTransform(scale, offset)
    // With three variations, index 2 fails 3 < 3, so the step moves to variation 0 of the next
    // group or wraps to the first group.
    if (variation + 1 < group.variations.size) {
        variationIndex.intValue = variation + 1
    } else if (groupIndex.intValue + 1 < groups.size) {
        groupIndex.intValue += 1; variationIndex.intValue = 0
    } else {
        groupIndex.intValue = 0; variationIndex.intValue = 0        // wrap
    }
}

/** One step back: the previous variation, else the last variation of the
 *  previous group, wrapping to the last group before the first. */
private fun stepPrev(
    variation: Int, groups: List<CgGroup>,
    scale: MutableFloatState, offset: MutableState<Offset>,
    groupIndex: MutableIntState, variationIndex: MutableIntState,
) {
    resetTransform(scale, offset)
    when {
        variation > 0 -> variationIndex.intValue = variation - 1
        groupIndex.intValue > 0 -> {
            groupIndex.intValue -= 1
            // This reads groupIndex after the decrement, so it takes the last variation of the
            // group just entered.
            variationIndex.intValue = groups[groupIndex.intValue].variations.lastIndex
        }
        else -> {
            groupIndex.intValue = groups.lastIndex
            variationIndex.intValue = groups[groupIndex.intValue].variations.lastIndex
        }
    }
}

@Composable
private fun HudButton(text: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    // Enabled buttons get a box of at least 44dp so the touch target stays usable. Otherwise only
    // the padded text is drawn, and it still takes the click.
    if (enabled) {
        Box(
            Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp)       // touch target
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Text(text, color = color, fontSize = 15.sp) }
    } else {
        Text(text, color = color, fontSize = 15.sp,
            modifier = Modifier.clickable(onClick = onClick)
                .padding(horizontal = 6.dp, vertical = 2.dp))
    }
}

/**
 * Image-area mechanics. The whole 16:9 image stays visible in the window, so
 * zoom and pan only need the 16:9 fit rule.
 */

/** Aspect-fit size of a 16:9 image inside (≤) the given container. */
fun cgFittedSize(containerW: Float, containerH: Float): Pair<Float, Float> =
    if (containerW / containerH > 16f / 9f) {                        // wider than 16:9 → height-bound
        // For a 2000x900 container the ratio is about 2.22, above 1.78, so the fitted size is
        // 1600x900.
        val h = containerH; 16f / 9f * containerH to h
    } else {                                                         // taller than 16:9 → width-bound
        // For a 900x900 container the fitted size is 900x506.25.
        containerW to containerW / (16f / 9f)
    }

/**
 * Keep a pan offset in bounds. At scale 1 or below, or for an empty container,
 * there is no pan. Once zoomed in, exactly the overflow may be traversed —
 * "the image never leaves the window".
 */
fun clampPanOffset(offset: Offset, scale: Float, containerW: Float, containerH: Float): Offset {
    // Returning here also keeps a zero height out of the division in cgFittedSize.
    if (containerW <= 0f || containerH <= 0f || scale <= 1f) return Offset.Zero
    val (fitW, fitH) = cgFittedSize(containerW, containerH)
    // For a 1600x900 container at scale 2, the fitted size is 1600x900, so maxX is (3200-1600)/2 =
    // 800 and maxY is 450.
    val maxX = max(0f, (fitW * scale - containerW) / 2f)
    val maxY = max(0f, (fitH * scale - containerH) / 2f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}
