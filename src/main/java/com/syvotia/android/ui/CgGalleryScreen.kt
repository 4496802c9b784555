/*
 * Chooses what the CG gallery shows. With no asset root from the model, it shows a not-found
 * message and a back button. Otherwise it wires the archive, a size-capped bitmap cache, system
 * data and the show-all setting into the CgGalleryScreen overload taking those values. The
 * remember keys tie each object's lifetime to the root or the model.
 */
package com.syvotia.android.ui

import android.util.LruCache
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.AppViewModel
import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.CgGallery
import com.syvotia.core.gallery.CgGroup
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Screen entry point: resolves the asset root and shows a fallback when no assets are found;
// otherwise it prepares the asset, cache and settings state and passes them on to the gallery content.
@Composable
fun CgGalleryScreen(model: AppViewModel, onBack: () -> Unit = remember(model) { { model.back() } }) {
    val root = model.assetRoot
    if (root == null) {
        Box(
            Modifier.fillMaxSize().background(Wa2Colors.Night),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("未找到游戏资源 Assets not found", color = Wa2Colors.Text, fontSize = 16.sp)
                MenuButton("返回 Back", onClick = onBack)
            }
        }
        // The early return skips every remember call below, so no gallery state is created until a
        // root exists.
        return
    }
    // Keyed on root, so a new root rebuilds the archive and, through the assets key, the cache
    // too.
    val assets = remember(root) { Wa2Assets(root) }
    // Gallery-local bitmap cache
    val cache = remember(assets) {
        AssetImageCache(assets, maxBytesTotal = GALLERY_CACHE_BUDGET_BYTES)
    }
    // Read once per root; system data changes made while the root stays the same are not picked up
    // here.
    val system = remember(root) { model.currentSystemData() }
    // Both belong to this screen: leaving the gallery closes the cache and the archive.
    DisposableEffect(assets, cache) { CgGalleryScreenDisposable(cache, assets) }
    val showAll = model.settings.galleryShowAll
    // Remembered per model so the callback keeps its identity across recompositions; it stores a
    // copy of the settings with only galleryShowAll replaced.
    val onToggleShowAll = remember(model) {
        { value: Boolean ->
            model.updateSettings { it.copy(galleryShowAll = value) }
        }
    }
    CgGalleryScreen(assets, system, cache, onBack, showAll, onToggleShowAll)
}

/**
 * Width over height, about 1.778, the same ratio as THUMB_WIDTH by THUMB_HEIGHT (320 by 180).
 */
const val CG_ASPECT = 16f / 9f

private const val THUMB_WIDTH = 320
private const val THUMB_HEIGHT = 180

/**
 * 96 × 1024 × 1024 = 100,663,296 bytes, the total limit passed to this screen's AssetImageCache.
 */
private const val GALLERY_CACHE_BUDGET_BYTES = 96 * 1024 * 1024

/*
 * Builds parts of the CG gallery screen in Compose: helpers that read MutableState values, flip a
 * boolean through a callback, add one lazy-grid item per CG group, and draw the Show All toggle.
 * groupItems hands each group, the shared image and thumbnail caches and the viewer-id state to
 * CgGalleryItemContent. The toggle only reports clicks, so the caller owns its on/off state and
 * must pass the new value back in.
 */
/**
 * These readers return the state's current value; inside a composable that read subscribes it to
 * later changes.
 */
private fun readGallery(s: MutableState<CgGallery?>) = s.value

private fun readFilter(s: MutableState<CgFilter>) = s.value

private fun readViewerGroupId(s: MutableState<String?>) = s.value

// Passes the negated current value to the change callback.
private fun toggleInverted(onChange: (Boolean) -> Unit, current: Boolean) {
    onChange(!current)
}

/**
 * The viewer-id state is passed through as-is, so every card shares the same MutableState.
 */
internal fun LazyGridScope.groupItems(
    groups: List<CgGroup>,
    showAll: Boolean,
    system: SystemData,
    cache: AssetImageCache,
    thumbCache: CgGalleryThumbCache,
    viewerGroupId: MutableState<String?>,
) {
    // Keys come from group ids, so the ids must be unique; Compose throws on duplicate keys.
    val content = CgGalleryItemContent(groups, showAll, system, cache, thumbCache, viewerGroupId)
    items(
        count = groups.size,
        key = CgGalleryItemKey({ _, g -> (g as CgGroup).id }, groups),
        span = CgGalleryItemSpan({ _, _, _ -> GridItemSpan(1) }, groups),
        contentType = CgGalleryItemType(groups),
    ) { i -> content(this, i) }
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

/*
 * Shows the CG gallery: the gallery is loaded from the assets on the IO dispatcher, a spinner
 * stands in until it arrives, and then a header (title, category filter, Default/All toggle,
 * close) sits above an adaptive grid of group cells. The filter and the open group's id are held
 * here in saveable state, while showAll is owned by the caller and only requested through
 * onChange. Tapping a cell stores its id, which opens a fullscreen viewer over the grid;
 * dismissing it clears the id. The grid, the unlocked count and the viewer all derive from the
 * same filtered groups, so a filter or mode change reshapes all three together.
 */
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
    val galleryState = remember(assets) { mutableStateOf<CgGallery?>(null) }
    // CgFilter is an enum, and enums are Serializable, so the default saver can keep it across
    // recreation without a custom Saver.
    val filterState = rememberSaveable { mutableStateOf(CgFilter.ALL) }
    // Only the id is kept, not the group, so after recreation it is looked up again in the current
    // viewer list below.
    val viewerGroupId = rememberSaveable { mutableStateOf<String?>(null) }
    // Decoded thumbnails shared by the grid cells; keyed to the asset set.
    val thumbCache = remember(assets) { CgGalleryThumbCache() }
    // Loading the gallery reads from disk; keep it off the main thread.
    LaunchedEffect(assets) { galleryState.value = withContext(Dispatchers.IO) { loadCgGallery(assets) } }
    val filter = readFilter(filterState)

    // Show a spinner until the gallery has loaded.
    val g = readGallery(galleryState) ?: run {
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
        Column(Modifier.fillMaxSize().screenSafePadding().padding(horizontal = if (compact) 16.dp else 24.dp, vertical = 8.dp)) {
            if (compact) {
                // Compact: close sits beside the title, and the filter row + Default/All toggle get their own row below.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    titleBlock(Modifier.weight(1f))
                    CloseButton(onClose)
                }
                Row(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // fill = false lets the filter shrink when space is short without stretching
                    // to push the toggle aside.
                    Segmented(options, filter, { filterState.value = it }, Modifier.weight(1f, fill = false))
                    // Passes the negation of the current value; nothing changes on screen until
                    // the caller supplies the new showAll.
                    ShowAllToggle(showAll, { toggleInverted(onChange, showAll) }, compact = true)
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    titleBlock(Modifier.weight(1f))
                    Segmented(options, filter, { filterState.value = it })
                    ShowAllToggle(showAll, { toggleInverted(onChange, showAll) }, compact = false)
                    CloseButton(onClose)
                }
            }

            // Responsive grid: the column count follows the available width.
            // Keying by id keeps each cell's state tied to its group when the filter reorders
            // the list; lazy grids require these keys to be unique.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (compact) 150.dp else 185.dp),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                content = CgGalleryGridContent(groups, showAll, system, imageCache, thumbCache, viewerGroupId),
            )
        }

        // Fullscreen CG viewer for the selected group.
        val open = readViewerGroupId(viewerGroupId)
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
                    groups = viewer, index = idx, imageCache = imageCache, system = system, showAll = showAll,
                    onClose = { viewerGroupId.value = null },
                )
            } else viewerGroupId.value = null
        }
    }
}

/*
 * Renders one gallery card for a CG group: a 16:9 cover area, a variation-count badge and the
 * group id, drawn dimmed and inert when the group is locked. The cover bitmap is read from the
 * LruCache during composition when possible; otherwise a coroutine decodes it through
 * AssetImageCache on the IO dispatcher and writes the result into both the LRU and the card's
 * state. Locked cards never touch either cache.
 */
@Composable
internal fun CgGroupCard(
    group: CgGroup,
    coverName: String,
    unlocked: Boolean,
    imageCache: AssetImageCache,
    thumbCache: LruCache<String, ImageBitmap>,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // 仅解锁的组才解码缩略图。
    val bmpState = remember(coverName, unlocked) {
        // The state is keyed on both coverName and unlocked, so a new cover or a change in lock
        // status starts from a fresh lookup. A cache hit here lets the thumbnail appear on the
        // first frame with no placeholder.
        mutableStateOf<ImageBitmap?>(if (unlocked) thumbCache.get(coverName) else null)
    }

    // The effect restarts with the same keys as the state above, so a pending decode for an old
    // cover is cancelled rather than written into the new card.
    LaunchedEffect(coverName, unlocked) {
        // This skips the work when the initial lookup already hit, so a cached cover is never
        // decoded twice for the same key pair.
        if (!unlocked || bmpState.value != null) return@LaunchedEffect
        // The LRU is checked again inside the coroutine because an entry may have been added after
        // composition read it; a miss is decoded, scaled and written to the cache. If the cover is
        // missing, nothing is cached.
        // A null result leaves the placeholder in place. No retry happens until coverName or
        // unlocked changes.
        bmpState.value = withContext(Dispatchers.IO) { loadCoverThumbnail(thumbCache, coverName, imageCache) }
    }

    // Clicks are disabled for locked cards, so onClick fires only for unlocked groups.
    Column(
        modifier = Modifier
            .clip(shape)
            .background(if (unlocked) Color(0x55203050) else Color(0x33141A28))
            .border(1.dp, if (unlocked) Wa2Colors.AccentDim else Color(0x33FFFFFF), shape)
            .clickable(enabled = unlocked, onClick = onClick)
            .padding(6.dp),
    ) {
        // 16:9 image area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(CG_ASPECT)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFF0A0E18)),
            contentAlignment = Alignment.Center,
        ) {
            if (unlocked) {
                val bmp = bmpState.value
                if (bmp != null) {
                    Image(
                        bitmap = bmp,
                        contentDescription = group.id,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Shown while the decode is pending, and also permanently when no thumbnail
                    // could be produced.
                    Text("…", color = Wa2Colors.TextDim, fontSize = 13.sp)
                }
            } else {
                // Locked cards show only text and never request an image.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("LOCKED", color = Wa2Colors.TextDim, fontSize = 13.sp,
                         fontWeight = FontWeight.Medium)
                    Text("未解锁", color = Wa2Colors.TextDim, fontSize = 11.sp)
                }
            }
            // 变体数角标
            Text(
                text = "1/${group.variations.size}",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xAA000000))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
            // ID
            Text(
                text = group.id,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xAA000000))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Wa2Colors.Accent,
                fontSize = 11.sp,
            )
        }
    }
}

/*
 * Shows one gallery CG full screen and lets the user step through its variations and through
 * groups with edge taps, swipes or the HUD arrows, zoom and pan it, and close it. The chosen group
 * and variation live in saveable state, while zoom, pan and box size live in plain remembered
 * state. The gesture handlers and HUD buttons all change this shared state only through its
 * state holders, passed to the step helpers and detectPinchPanSwipe. Locked variations show a
 * placeholder unless showAll is set.
 */
// Full-screen CG viewer: shows one CG with variation and group stepping, zoom and pan gestures,
// and a heads-up overlay.
@Composable
fun CgViewer(
    groups: List<CgGroup>,
    index: Int,
    imageCache: AssetImageCache,
    system: SystemData = SystemData(),
    showAll: Boolean = true,
    onClose: () -> Unit,
) {
    // System back closes the viewer through the same callback as the ✕ button.
    BackHandler(onBack = onClose)
    // Clamps the incoming index to a valid group, so an index of 7 with 5 groups opens group 4.
    val safeGroup = index.coerceIn(0, (groups.size - 1).coerceAtLeast(0))
    // When locked variations are hidden, the viewer opens on the first unlocked variation. If none
    // is unlocked, indexOfFirst gives -1, which is raised to 0.
    val initialVar = remember(safeGroup, showAll) {
        if (showAll) 0
        else groups[safeGroup].variations.indexOfFirst { CgGallery.isUnlocked(it, system) }.coerceAtLeast(0)
    }
    // These are keyed on index, so opening the viewer at a different index resets the position.
    // Rotation keeps it because the state is saveable.
    // The holders themselves go to the step and gesture helpers, which set them directly.
    val groupIndex = rememberSaveable(index) { mutableIntStateOf(safeGroup) }
    val variationIndex = rememberSaveable(index) { mutableIntStateOf(initialVar) }
    val groupIdx by groupIndex
    var hud by rememberSaveable { mutableStateOf(true) }
    // Zoom and pan are not saveable, so a recreated viewer starts unzoomed.
    val scaleState = remember { mutableFloatStateOf(1f) }
    val panState = remember { mutableStateOf(Offset.Zero) }
    val boxState = remember { mutableStateOf(IntSize.Zero) }
    var scale by scaleState
    var pan by panState
    var box by boxState

    // Both indices are clamped again on every read, so a stale varIdx larger than this group's
    // variation count falls back to its last variation.
    val group = groups[groupIdx.coerceIn(0, groups.lastIndex)]
    val v = variationIndex.intValue.coerceIn(0, group.variations.lastIndex)
    val file = group.variations[v]
    val mainLabel = file.removeSuffix(".tga")
    // fileOk decides everywhere whether the current variation may be shown, prefetched or zoomed.
    val fileOk = showAll || CgGallery.isUnlocked(file, system)

    // Keyed on file and fileOk, so moving to another CG starts from a fresh value. That value is
    // seeded synchronously from imageCache.peek and stays null when the file is locked.
    var bmp by remember(file, fileOk) {
        mutableStateOf(if (fileOk) imageCache.peek("grp", file)?.asImageBitmap() else null)
    }
    // The effect runs again whenever the file or position changes. The null check skips the IO
    // load when peek already supplied a bitmap.
    LaunchedEffect(file, fileOk, groupIdx, v) {
        if (fileOk && bmp == null) {
            bmp = loadViewerImage(imageCache, file)
        }
        // Prefetch the next variation, or the next group's cover.
        val next = group.variations.getOrNull(v + 1)
            ?: groups.getOrNull(groupIdx + 1)?.coverFor(system, showAll)
        // The next file is prefetched only if it would be visible, so locked CGs are never fetched
        // in hidden mode.
        if (next != null && (showAll || CgGallery.isUnlocked(next, system))) imageCache.prefetch("grp", next)
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black).clipToBounds()
            .onSizeChanged { box = it; if (scale > 1.01f) pan = clampPanOffset(pan, scale, it.width.toFloat(), it.height.toFloat()) }
            .pointerInput(groupIdx, v, fileOk) {
                // A double tap on a zoomed image (scale above 1.05) resets the transform,
                // otherwise it zooms to 2x and centres it. Locked files ignore double taps. A
                // single tap toggles the HUD while zoomed or before the box is measured, which
                // also keeps a zero width out of the division below.
                detectTapGestures(
                    onDoubleTap = { if (fileOk) if (scale > 1.05f) resetTransform(scaleState, panState) else { scale = 2f; pan = Offset.Zero } },
                    onTap = { off ->
                        if (scale > 1.05f || box.width <= 0) hud = !hud
                        else {
                            // Left and right edges step through the CGs; the middle toggles the HUD.
                            val x = off.x / box.width
                            // With a 1000px box, a tap at x=150 gives 0.15 and steps back, a tap
                            // at x=800 gives 0.8 and steps forward, and a tap at x=500 toggles the
                            // HUD.
                            when {
                                x < 0.22f -> stepPrev(v, groups, scaleState, panState, groupIndex, variationIndex)
                                x > 0.78f -> stepNext(v, group, groups, scaleState, panState, groupIndex, variationIndex)
                                else -> hud = !hud
                            }
                        }
                    },
                )
            }
            .pointerInput(groupIdx, v, fileOk) {
                // The slop and the 64dp edge width are converted to pixels once per detector
                // start.
                val touch = viewConfiguration.touchSlop
                val edge = 64.dp.toPx()
                awaitEachGesture {
                    // Each gesture reads scale, pan and box size through their state holders, so it
                    // always sees the latest values rather than those captured when the detector
                    // started.
                    detectPinchPanSwipe(
                        variantUnlocked = fileOk,
                        touchSlop = touch,
                        swipeThreshold = edge,
                        scale = scaleState,
                        offset = panState,
                        containerSize = boxState,
                        safeVarIdx = v,
                        currentGroup = group,
                        groups = groups,
                        variationIndex = variationIndex,
                        groupIndex = groupIndex,
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // A locked variation keeps its 1-based position visible so the user knows where they are
        // in the group.
        if (!fileOk) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("LOCKED VARIANT · 未解锁差分", color = Wa2Colors.TextDim, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                Text("$mainLabel · ${v + 1}/${group.variations.size}", color = Wa2Colors.Accent, fontSize = 14.sp)
            }
        } else {
            // The delegated state is copied to a local so the null check and the Image call use
            // the same value.
            val current = bmp
            if (current != null) {
                Image(
                    current, mainLabel,
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        // Zoom and pan are applied in the graphics layer, so gestures change only
                        // drawing and never trigger a new layout.
                        scaleX = scale; scaleY = scale; translationX = pan.x; translationY = pan.y
                    },
                    contentScale = ContentScale.Fit,
                )
            } else {
                // The spinner shows until the IO load in the effect above fills bmp.
                CircularProgressIndicator(color = Wa2Colors.Accent)
            }
        }

        if (hud) {
            val compact = LocalCompact.current
            val portrait = LocalIsPortrait.current
            // The bottom system inset is added only in portrait, where it would otherwise cover
            // the HUD.
            val navBar = if (portrait) LocalScreenInsets.current.bottom else 0.dp
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp + navBar)
                    .then(if (compact) Modifier.padding(horizontal = 12.dp) else Modifier)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xCC0B1020))
                    .border(1.dp, Wa2Colors.AccentDim, RoundedCornerShape(24.dp))
                    .then(
                        if (compact) Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                        else Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                    ),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The ◀ button goes through the same stepPrev call as a left-edge tap, so both
                // paths reset and move the view the same way.
                HudButton("◀", Wa2Colors.Accent, compact, CgViewerStepPrevAction(v, groups, scaleState, panState, groupIndex, variationIndex))
                // The label shortens the locked marker on compact screens. It can ellipsize there
                // because the weight lets it shrink instead of pushing the buttons off screen.
                val label = when {
                    fileOk -> "$mainLabel · ${v + 1}/${group.variations.size}"
                    compact -> "$mainLabel · ${v + 1}/${group.variations.size} (锁)"
                    else -> "$mainLabel · ${v + 1}/${group.variations.size} (未解锁 Locked)"
                }
                Text(
                    label,
                    modifier = if (compact) Modifier.weight(1f, fill = false) else Modifier,
                    color = if (fileOk) Wa2Colors.Text else Wa2Colors.TextDim,
                    fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // Shows the 1-based group position, for example (3/12).
                Text("(${groupIdx + 1}/${groups.size})", color = Wa2Colors.TextDim, fontSize = 12.sp)
                HudButton("▶", Wa2Colors.Accent, compact) { stepNext(v, group, groups, scaleState, panState, groupIndex, variationIndex) }
                if (!compact) Spacer(Modifier.width(4.dp))
                // The close button calls onClose directly, with no cleanup of zoom or pan, because
                // that state is dropped with the viewer.
                HudButton("✕", Wa2Colors.TextDim, compact) { onClose() }
            }
        }
    }
}

/*
 * Navigates a list of CG groups and sizes the zoomable image area. The step helpers move a shared
 * pair of group and variation indices one place forward or back, wrapping at both ends, and reset
 * zoom and pan before each move. The fit and clamp functions assume a 16:9 image, so an offset
 * passed through clampPanOffset keeps the image inside the window at any scale. All state lives in
 * Compose mutable holders owned by the caller.
 */
/** Back to unzoomed, centred. */
internal fun resetTransform(scale: MutableFloatState, offset: MutableState<Offset>) {
    scale.floatValue = 1f; offset.value = Offset.Zero
}

/** One step forward: the next variation, else the first variation of the next
 *  group, wrapping to the first group after the last. */
internal fun stepNext(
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
internal fun stepPrev(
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
    if (containerW / containerH > CG_ASPECT) {                       // wider than 16:9 → height-bound
        // For a 2000x900 container the ratio is about 2.22, above 1.78, so the fitted size is
        // 1600x900.
        CG_ASPECT * containerH to containerH
    } else {                                                         // taller than 16:9 → width-bound
        // For a 900x900 container the fitted size is 900x506.25.
        containerW to containerW / CG_ASPECT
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
