/*
 * Shows the CG gallery: the gallery is loaded from the assets on the IO dispatcher, a spinner
 * stands in until it arrives, and then a header (title, category filter, Default/All toggle,
 * close) sits above an adaptive grid of group cells. The filter and the open group's id are held
 * here in saveable state, while showAll is owned by the caller and only requested through
 * onChange. Tapping a cell stores its id, which opens a fullscreen viewer over the grid;
 * dismissing it clears the id. The grid, the unlocked count and the viewer all derive from the
 * same filtered groups, so a filter or mode change reshapes all three together.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.CgGallery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * showAll is not stored here: the toggle only calls onChange with the requested value, so with the
 * default no-op onChange the toggle has no effect until the caller feeds the new value back in.
 */
@Composable
fun CgGalleryScreen(
    assets: Wa2Assets,
    system: SystemData,
    imageCache: AssetImageCache,
    onClose: () -> Unit,
    showAll: Boolean = false,
    onChange: (Boolean) -> Unit = {},
) {
    // The category filter and the CG open in the viewer survive configuration changes.
    var gallery    by remember(assets) { mutableStateOf<CgGallery?>(null) }
    // CgFilter is an enum, and enums are Serializable, so the default saver can keep it across
    // recreation without a custom Saver.
    var filter     by rememberSaveable { mutableStateOf(CgFilter.ALL) }
    // Only the id is kept, not the group, so after recreation it is looked up again in the current
    // viewer list below.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Decoded thumbnails shared by the grid cells; keyed to the asset set.
    val thumbCache = remember(assets) { ThumbCache() }
    // Loading the gallery reads from disk; keep it off the main thread.
    LaunchedEffect(assets) { gallery = withContext(Dispatchers.IO) { loadGallery(assets) } }

    // Show a spinner until the gallery has loaded.
    val g = gallery ?: run {
        Box(Modifier.fillMaxSize().background(Wa2Colors.Night), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Wa2Colors.Accent)
        }
        // Early return from the composable; setting gallery triggers recomposition, which then
        // reaches the grid. A new assets value resets gallery to null, so the spinner shows again
        // while it reloads.
        return
    }
    // Recomputed only when the gallery or the filter changes.
    val groups = remember(g, filter) { g.groupsFor(filter.category) }
    // The "已解锁" count follows the grid's mode: in All mode every group counts, otherwise only the
    // unlocked ones, so the headline never disagrees with the cells beneath it.
    val unlocked = remember(groups, showAll, system) {
        // For example, 12 groups with 5 unlocked gives "共 12 组 (5 已解锁 Unlocked)" in Default mode
        // and 12 in All mode.
        if (showAll) groups.size else groups.count { it.isUnlocked(system) }
    }
    // Compact mode changes the padding, the title's ellipsis, the header arrangement and the
    // minimum cell width.
    val compact = LocalCompact.current

    // Filter options shared by both header layouts.
    val options = CgFilter.entries.map { it to it.label }

    // Title + "共 N 组 (M 已解锁)" subtitle. Its modifier differs per layout, so it is passed in.
    @Composable
    fun titleBlock(modifier: Modifier) {
        Column(modifier) {
            Text(
                "CG 鉴赏 CG Gallery", color = Wa2Colors.Text, fontSize = 20.sp, fontWeight = FontWeight.Medium,
                overflow = if (compact) TextOverflow.Ellipsis else TextOverflow.Clip,
                maxLines = if (compact) 1 else Int.MAX_VALUE,
            )
            Text(
                "共 ${groups.size} 组 ($unlocked 已解锁 Unlocked)", color = Wa2Colors.TextDim, fontSize = 11.sp,
            )
        }
    }

    Box(Modifier.fillMaxSize().background(Wa2Colors.Night), contentAlignment = Alignment.TopStart) {
        Column(screenSafePadding(Modifier.fillMaxSize()).padding(horizontal = if (compact) 16.dp else 24.dp, vertical = 8.dp)) {
            if (compact) {
                // Compact: close sits beside the title, and the filter row + Default/All toggle get their own row below.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    titleBlock(Modifier.weight(1f))
                    CloseButton(onClose)
                }
                Row(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // fill = false lets the filter shrink when space is short without stretching
                    // to push the toggle aside.
                    Segmented(options, filter, { filter = it }, Modifier.weight(1f, fill = false))
                    // Passes the negation of the current value; nothing changes on screen until
                    // the caller supplies the new showAll.
                    ShowAllToggle(showAll, { onChange(!showAll) }, compact = true)
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    titleBlock(Modifier.weight(1f))
                    Segmented(options, filter, { filter = it })
                    ShowAllToggle(showAll, { onChange(!showAll) }, compact = false)
                    CloseButton(onClose)
                }
            }

            // Responsive grid: the column count follows the available width.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (compact) 150.dp else 185.dp),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each cell's state tied to its group when the filter reorders
                // the list; lazy grids require these keys to be unique.
                items(groups, key = { it.id }) { grp ->
                    CgGroupCell(
                        group = grp,
                        assets = imageCache,
                        thumbs = thumbCache,
                        system = system,
                        showAll = showAll,
                        onClick = {
                            if (grp.isUnlocked(system) || showAll) selectedId = grp.id
                        },
                    )
                }
            }
        }

        // Fullscreen CG viewer for the selected group.
        val open = selectedId
        // Drawn after the grid in the same Box, so the viewer covers it.
        if (open != null) {
            // The viewer pages through the groups the user may open: all of them in All mode, otherwise
            // only the unlocked ones.
            val viewer = remember(groups, showAll, system) { if (showAll) groups else groups.filter { it.isUnlocked(system) } }
            // indexOfFirst yields -1 when the id is absent, e.g. a locked group opened in All mode
            // and then All switched off; coercing to 0 starts the viewer at the first unlocked
            // group instead.
            val idx = viewer.indexOfFirst { it.id == open }.coerceAtLeast(0)
            // An unknown id falls back to the first group; an empty list closes the viewer.
            if (viewer.isNotEmpty()) {
                // The viewer gets the whole list plus a start index so it can page beyond the
                // tapped group.
                CgViewer(
                    group = viewer, index = idx, assets = imageCache, data = system, showAll = showAll,
                    onDismiss = { selectedId = null },
                )
            } else selectedId = null
        }
    }
}
