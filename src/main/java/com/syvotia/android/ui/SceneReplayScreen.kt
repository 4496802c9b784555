/*
 * Shows the scene replay gallery: a grid of scene cards that can be filtered by category, with a
 * header counting unlocked scenes and a toggle that writes the galleryShowAll setting.
 * SceneReplayScreen builds the asset reader, a 48 MiB AssetImageCache and a snapshot of system
 * data, then hands them to SceneReplayContent. SceneReplayContent owns the filter tab state and a
 * thumbnail LruCache shared by every card, and lays the header out in two rows or one depending on
 * LocalCompact. Each ReplayCard resolves its thumbnail path, reuses a bitmap already in the shared
 * LruCache, and otherwise decodes it through the AssetImageCache in a LaunchedEffect. Locked cards
 * show placeholders and ignore taps.
 */
package com.syvotia.android.ui

import android.util.LruCache
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.AppViewModel
import com.syvotia.android.data.DisplayLang
import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.SceneReplayEntry
import com.syvotia.core.gallery.SceneReplayGallery
import java.util.Locale

/**
 * Byte budget handed to AssetImageCache: 48 * 1024 * 1024 = 50,331,648 bytes.
 */
private const val REPLAY_CACHE_BUDGET_BYTES = 48 * 1024 * 1024

/**
 * Scene replay gallery. Owns its own asset image cache for the lifetime of the screen and
 * shows a fallback when no asset root is configured.
 */
@Composable
fun SceneReplayScreen(
    vm: AppViewModel,
    onBack: () -> Unit = { vm.back() },
) {
    val assetRoot = vm.assetRoot
    // With no asset root the screen shows only a message and a back button and returns early, so
    // no assets, cache, dispose effect or BackHandler is created; in this branch only the button
    // calls onBack.
    if (assetRoot == null) {
        Box(
            Modifier.fillMaxSize().background(Wa2Colors.Night),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("未找到游戏资源 Assets not found", color = Wa2Colors.Text, fontSize = 16.sp)
                MenuButton("返回 Back", onClick = onBack)
            }
        }
        return
    }

    // Keyed on assetRoot, so a new root gives a new Wa2Assets, and through the key below a new
    // AssetImageCache; the DisposableEffect keyed on both then disposes the old pair.
    val assets = remember(assetRoot) { Wa2Assets(assetRoot) }
    val cache = remember(assets) { AssetImageCache(assets, REPLAY_CACHE_BUDGET_BYTES) }
    // Read once per assetRoot, so unlock state on this screen reflects the system data at first
    // composition and is not refreshed while the screen stays open with the same root.
    val data = remember(assetRoot) { vm.currentSystemData() }
    // The effect runs when the screen leaves composition or assets or cache are replaced. The
    // cache built on assets is closed before assets is.
    DisposableEffect(assets, cache) { ReplayDispose(cache, assets) }
    // Sends the system back gesture through the same onBack as the close button, which defaults to
    // vm.back().
    BackHandler(onBack = onBack)

    // Launching a replay passes the entry's slotNumber and scriptName to the view model; toggling
    // Show All copies the settings with galleryShowAll flipped, and the new value comes back in
    // through showAll on the next composition.
    SceneReplayContent(
        assets = assets,
        data = data,
        cache = cache,
        lang = vm.settings.lang,
        onLaunchReplay = { entry -> vm.startReplay(entry.slotNumber, entry.scriptName) },
        onClose = onBack,
        showAll = vm.settings.galleryShowAll,
        onShowAllChange = { v -> vm.updateSettings { it.copy(galleryShowAll = v) } },
    )
}

@Composable
private fun SceneReplayContent(
    assets: Wa2Assets,
    data: SystemData,
    cache: AssetImageCache,
    lang: DisplayLang,
    onLaunchReplay: (SceneReplayEntry) -> Unit,
    onClose: () -> Unit,
    showAll: Boolean,
    onShowAllChange: (Boolean) -> Unit,
) {
    // The selected category tab survives Activity recreation.
    var filter by rememberSaveable { mutableStateOf(ReplayFilter.ALL) }
    // Decoded thumbnails, keyed by asset path, shared by all cards of this gallery. This cache
    // sits beside the 48 MiB AssetImageCache and is rebuilt empty whenever assets changes.
    val thumbCache = remember(assets) { ThumbCache() }
    val allEntries = SceneReplayGallery.entries
    // Recomputed only when the selected tab changes; showAll does not take part in choosing which
    // entries are listed.
    val visibleEntries = remember(filter) { SceneReplayGallery.filter(filter.category) }
    // Counts over allEntries rather than visibleEntries, so the header tally stays the same on
    // every tab, and it is recomputed only when data changes, not when showAll is toggled.
    val unlocked = remember(data) { allEntries.count { it.isUnlocked(data) } }
    val compact = LocalCompact.current

    BoxWithConstraints(Modifier.fillMaxSize().background(Wa2Colors.Night)) {
        // maxWidth is the width of this box before the padding below, so a 600 dp wide screen gets
        // 3 columns and a 400 dp one gets 2.
        val columnCount = when {
            maxWidth >= 520.dp -> 3
            else -> 2
        }
        Column(
            Modifier.fillMaxSize().screenSafePadding()
                .padding(horizontal = if (compact) 16.dp else 24.dp, vertical = 14.dp),
        ) {
            // The title block is created once and then placed in whichever layout applies, each
            // time with weight(1f) so it takes the row width left over after the buttons.
            val titleBlock = TitleBlock(compact, unlocked, allEntries, visibleEntries)
            // Compact layout splits the header: title and close on the first row, tabs and the
            // Show All pill on a second row, with shorter pill labels than the wide layout.
            if (compact) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    titleBlock(Modifier.weight(1f))
                    CloseButton(onClose)
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // In a Row, weighted children are measured after the unweighted ones, so the
                    // pill keeps its full width and the tabs scroll horizontally inside whatever
                    // space remains.
                    Row(
                        Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ReplayFilter.entries.forEach { value ->
                            ReplayTab(value.label, filter == value) {
                                // Writing the saveable filter recomputes visibleEntries, which
                                // changes the grid's item count and keys.
                                filter = value
                            }
                        }
                    }
                    val showAllLabel = if (showAll) "解锁全部 ON" else "解锁全部 OFF"
                    ReplayShowAllPill(showAll, showAllLabel) { onShowAllChange(!showAll) }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    titleBlock(Modifier.weight(1f))
                    // The wide layout keeps everything on one row, so the tabs do not scroll here
                    // and have to fit beside the title, pill and close button.
                    ReplayFilter.entries.forEach { value ->
                        ReplayTab(value.label, filter == value) {
                            filter = value
                        }
                    }
                    ReplayShowAllPill(showAll, if (showAll) "解锁全部 Show All: ON" else "解锁全部 Show All: OFF") {
                        onShowAllChange(!showAll)
                    }
                    CloseButton(onClose)
                }
            }

            Spacer(Modifier.height(10.dp))
            // The item content lambda is built once outside the grid and called for each index
            // with the grid's item scope as receiver.
            val content = GridItemContent(visibleEntries, showAll, data, lang, assets, cache, thumbCache, onLaunchReplay)
            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The key lambda maps each entry to its slotNumber, and lazy grid keys must be
                // unique, so two visible entries with the same slotNumber would make the grid
                // fail.
                items(
                    count = visibleEntries.size,
                    key = ItemKeyAt({ it.slotNumber }, visibleEntries),
                    span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, visibleEntries),
                    contentType = ItemContentTypeAt(NullContentType, visibleEntries),
                ) { i -> content(this, i) }
            }
        }
    }
}

/**
 * Filter tab: a selected tab gets the active background, accent border and accent semibold text;
 * an unselected one gets the plain button colours.
 */
@Composable
private fun ReplayTab(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .heightIn(min = 38.dp)
            .clip(shape)
            .background(if (selected) Wa2Colors.ButtonActive else Wa2Colors.Button)
            .border(1.dp, if (selected) Wa2Colors.Accent else Wa2Colors.Border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Wa2Colors.Accent else Wa2Colors.Text,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Styled like ReplayTab, except that the text stays normal weight and uses TextDim instead of Text
 * when the pill is off.
 */
@Composable
private fun ReplayShowAllPill(selected: Boolean, label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .heightIn(min = 38.dp)
            .clip(shape)
            .background(if (selected) Wa2Colors.ButtonActive else Wa2Colors.Button)
            .border(1.dp, if (selected) Wa2Colors.Accent else Wa2Colors.Border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Wa2Colors.Accent else Wa2Colors.TextDim,
            fontSize = 12.sp,
        )
    }
}

@Composable
internal fun ReplayCard(
    entry: SceneReplayEntry,
    unlocked: Boolean,
    lang: DisplayLang,
    assets: Wa2Assets,
    cache: AssetImageCache,
    thumbCache: LruCache<String, ImageBitmap>,
    onClick: () -> Unit,
) {
    // The thumbnail path is resolved once per entry and may be null, in which case no load is ever
    // attempted.
    val thumbnail = remember(entry) { entry.resolveThumbnail(assets) }
    // Starts from an already decoded thumbnail when one is cached.
    val bitmap = remember(thumbnail, unlocked) {
        // Because the state is keyed on unlocked, it resets to null when an entry becomes locked,
        // and on unlocking the shared cache is checked again before any disk read.
        mutableStateOf(if (unlocked && thumbnail != null) thumbCache.get(thumbnail) else null)
    }
    LaunchedEffect(thumbnail, unlocked) {
        // Three guards: locked cards, entries without a thumbnail path and cards that already got
        // a bitmap from the shared cache all skip the load.
        if (!unlocked) return@LaunchedEffect
        val path = thumbnail ?: return@LaunchedEffect
        if (bitmap.value != null) return@LaunchedEffect
        // Read and decode off the main thread. A null result leaves the card on "Loading…".
        // Nothing is stored, so the load is only retried when this effect starts again.
        val decoded = ReplayCardLoaded(cache, path)()
        // Memoise the decoded bitmap so a return scroll skips disk + decode entirely.
        if (decoded != null) {
            thumbCache.put(path, decoded)
            bitmap.value = decoded
        }
    }
    val shape = RoundedCornerShape(10.dp)
    // Locked cards use darker translucent fill and border colours and clickable is disabled, so
    // onClick fires only for unlocked entries.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (unlocked) Color(0xDD101B30) else Color(0x660B1220))
            .border(1.dp, if (unlocked) Wa2Colors.Border else Color(0x33405580), shape)
            .clickable(enabled = unlocked, onClick = onClick),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color(0xFF070C18)),
            contentAlignment = Alignment.Center,
        ) {
            val loadedBitmap = bitmap.value
            // Branch order matters: an unlocked card with a bitmap shows the image, any locked
            // card shows the lock text, and what remains is an unlocked card still without a
            // bitmap.
            when {
                unlocked && loadedBitmap != null -> {
                    Image(
                        loadedBitmap,
                        contentDescription = entry.titleCn,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                !unlocked -> {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "LOCKED",
                            color = Wa2Colors.TextDim,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "未解锁",
                            color = Wa2Colors.TextDim.copy(alpha = 0.7f),
                            fontSize = 11.sp,
                        )
                    }
                }
                else -> {
                    // An unlocked entry whose thumbnail path resolved to null also ends here and
                    // keeps showing this text, since the load effect returns without trying.
                    Text("Loading…", color = Wa2Colors.TextDim, fontSize = 12.sp)
                }
            }

            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .background(Color(0xBB060B16), RoundedCornerShape(5.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                // Locale.ROOT keeps ASCII digits whatever the device locale; slot 7 prints as
                // "#07", and slot 123 as "#123" because %02d only pads to a minimum width.
                Text(
                    String.format(Locale.ROOT, "#%02d · %s", entry.slotNumber, entry.category.name),
                    color = Wa2Colors.Accent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .background(Color(0xBB10203B), RoundedCornerShape(5.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                // The heroine badge uses the JP name only for DisplayLang.JP; CN and BOTH both
                // show the CN name.
                Text(
                    if (lang == DisplayLang.JP) entry.heroineJp else entry.heroineCn,
                    color = Wa2Colors.Name,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A locked card hides the title and heroine but still prints the entry's script name
            // and gflag id under the placeholder.
            if (!unlocked) {
                Text(
                    "？？？（未解锁场景）",
                    color = Wa2Colors.TextDim,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
                Text(
                    "Script ${entry.scriptName} · Flag ${entry.gflagId}",
                    color = Wa2Colors.TextDim.copy(alpha = 0.6f),
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            } else {
                // CN and JP each show a title plus heroine line in that language; BOTH shows the
                // CN title above the JP title and relies on the badge for the heroine name.
                when (lang) {
                    DisplayLang.CN -> {
                        Text(
                            entry.titleCn,
                            color = Wa2Colors.Text,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            entry.heroineCn,
                            color = Wa2Colors.TextDim,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                    DisplayLang.JP -> {
                        Text(
                            entry.titleJp,
                            color = Wa2Colors.Text,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            entry.heroineJp,
                            color = Wa2Colors.TextDim,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                    DisplayLang.BOTH -> {
                        Text(
                            entry.titleCn,
                            color = Wa2Colors.Text,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            entry.titleJp,
                            color = Wa2Colors.TextDim,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
