/*
 * Chooses what the CG gallery shows. With no asset root from the model, it shows a not-found
 * message and a back button. Otherwise it wires the archive, a size-capped bitmap cache, system
 * data and the show-all setting into the CgGalleryScreen overload taking those values. The
 * remember keys tie each object's lifetime to the root or the model.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.AppViewModel
import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.archive.Wa2Assets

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
    // Release the cache's hold on the game's scenes when leaving the gallery
    DisposableEffect(assets, cache) { onDispose { cache.releaseGameScenes(assets.scenes) } }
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
