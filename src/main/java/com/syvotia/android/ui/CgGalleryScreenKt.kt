/*
 * Builds parts of the CG gallery screen in Compose: helpers that read MutableState values, flip a
 * boolean through a callback, add one lazy-grid item per CG group, and draw the Show All toggle.
 * groupItems passes each group, the shared image and thumbnail caches and the query state to
 * GroupThumbnail. The toggle only reports clicks, so the caller owns its on/off state and must
 * pass the new value back in.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.CgGallery
import com.syvotia.core.gallery.CgGroup

/**
 * These readers return the state's current value; inside a composable that read subscribes it to
 * later changes.
 */
private fun readGallery(s: MutableState<CgGallery>) = s.value

private fun readFilter(s: MutableState<CgFilter>) = s.value

private fun readText(s: MutableState<String>) = s.value

// Passes the negated current value to the change callback.
private fun toggleInverted(onChange: (Boolean) -> Unit, current: Boolean) {
    onChange(!current)
}

// Passes the negated current value to the change callback.
private fun toggleInvertedGrid(onChange: (Boolean) -> Unit, current: Boolean) {
    onChange(!current)
}

/**
 * The query state is passed through as-is, so every thumbnail shares the same MutableState.
 */
private fun LazyGridScope.groupItems(
    groups: List<CgGroup>,
    inverted: Boolean,
    system: SystemData?,
    cache: AssetImageCache,
    thumbCache: ThumbCache,
    query: androidx.compose.runtime.MutableState<String>,
) {
    // Keys come from group ids, so the ids must be unique; Compose throws on duplicate keys.
    itemsIndexed(groups, key = { _, g -> g.id }) { _, g ->
        GroupThumbnail(g, inverted, system, cache, thumbCache, query)
    }
}

/** Show All toggle. ON renders with the accent fill; OFF uses a
 *  translucent fill with the dimmed accent border. */
@Composable
private fun ShowAllToggle(isOn: Boolean, onClick: () -> Unit, compact: Boolean = false) {
    // The same shape is used for clip and border, so the outline follows the clipped rounded
    // corners.
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (isOn) Wa2Colors.Accent else Color(0x33203050))
            .border(BorderStroke(1.dp,
                if (isOn) Wa2Colors.Accent else Wa2Colors.AccentDim), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center) {
        val state = if (isOn) "ON" else "OFF"
        // Compact mode drops the English "Show All:" label and keeps the ON or OFF state.
        Text(
            if (compact) "\u89E3\u9501\u5168\u90E8 $state"
            else "\u89E3\u9501\u5168\u90E8 Show All: $state",
            color = if (isOn) Wa2Colors.Night else Wa2Colors.Text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium)
    }
}
