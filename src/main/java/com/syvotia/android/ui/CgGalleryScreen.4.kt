/*
 * Shows one gallery CG full screen and lets the user step through its variations and through
 * groups with edge taps, swipes or the HUD arrows, zoom and pan it, and close it. The chosen group
 * and variation live in saveable state, while zoom, pan and box size live in plain remembered
 * state. The gesture handlers and HUD buttons all change this shared state only through setter
 * lambdas passed to the step and transform helpers. Locked variations show a placeholder unless
 * showAll is set.
 */
package com.syvotia.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.CgGallery
import com.syvotia.core.gallery.CgGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    var groupIdx by rememberSaveable(index) { mutableIntStateOf(safeGroup) }
    var varIdx by rememberSaveable(index) { mutableIntStateOf(initialVar) }
    var hud by rememberSaveable { mutableStateOf(true) }
    // Zoom and pan are not saveable, so a recreated viewer starts unzoomed.
    var scale by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    var box by remember { mutableStateOf(IntSize.Zero) }

    // Both indices are clamped again on every read, so a stale varIdx larger than this group's
    // variation count falls back to its last variation.
    val group = groups[groupIdx.coerceIn(0, groups.lastIndex)]
    val v = varIdx.coerceIn(0, group.variations.lastIndex)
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
            bmp = withContext(Dispatchers.IO) { imageCache.loadGroupBitmap(file) }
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
            .onSizeChanged { box = it; if (scale > 1.01f) pan = pan.clampPanOffset(scale, it.width, it.height) }
            .pointerInput(groupIdx, v, fileOk) {
                // A double tap on a zoomed image (scale above 1.05) resets the transform,
                // otherwise it zooms to 2x and centres it. Locked files ignore double taps. A
                // single tap toggles the HUD while zoomed or before the box is measured, which
                // also keeps a zero width out of the division below.
                detectTapGestures(
                    onDoubleTap = { if (fileOk) if (scale > 1.05f) resetTransform({ scale = it }, { pan = it }) else { scale = 2f; pan = Offset.Zero } },
                    onTap = { off ->
                        if (scale > 1.05f || box.width <= 0) hud = !hud
                        else {
                            // Left and right edges step through the CGs; the middle toggles the HUD.
                            val x = off.x / box.width
                            // With a 1000px box, a tap at x=150 gives 0.15 and steps back, a tap
                            // at x=800 gives 0.8 and steps forward, and a tap at x=500 toggles the
                            // HUD.
                            when {
                                x < 0.22f -> stepPrev(v, groups, { scale = it }, { pan = it }, { varIdx = it }, { groupIdx = it })
                                x > 0.78f -> stepNext(v, group, groups, { scale = it }, { pan = it }, { varIdx = it }, { groupIdx = it })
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
                    // Each gesture reads scale, pan and box size through getters, so it always
                    // sees the latest values rather than those captured when the detector started.
                    handleTransform(
                        touch = touch,
                        edgePx = edge,
                        fileOk = fileOk,
                        varIdx = v,
                        group = group,
                        groups = groups,
                        scale = { scale }, setScale = { scale = it },
                        pan = { pan }, setPan = { pan = it },
                        pxW = { box.width }, pxH = { box.height },
                        setVarIdx = { varIdx = it },
                        setGroupIdx = { groupIdx = it },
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
                HudButton("◀", Wa2Colors.Accent, compact) { stepPrev(v, groups, { scale = it }, { pan = it }, { varIdx = it }, { groupIdx = it }) }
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
                HudButton("▶", Wa2Colors.Accent, compact) { stepNext(v, group, groups, { scale = it }, { pan = it }, { varIdx = it }, { groupIdx = it }) }
                if (!compact) Spacer(Modifier.width(4.dp))
                // The close button calls onClose directly, with no cleanup of zoom or pan, because
                // that state is dropped with the viewer.
                HudButton("✕", Wa2Colors.TextDim, compact) { onClose() }
            }
        }
    }
}
