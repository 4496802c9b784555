/*
 * Renders one lazy-grid slot: looks up the entry by slot index, works out whether it counts as
 * unlocked, and hands it with the shared language, assets and caches to ReplayCard.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.syvotia.android.data.DisplayLang
import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.SceneReplayEntry

/** Grid slot content: resolves the slot by index and delegates to [ReplayCard]. */
internal class GridItemContent(
    private val items: List<SceneReplayEntry>,
    private val showAll: Boolean,
    private val system: SystemData,
    private val lang: DisplayLang,
    private val assets: Wa2Assets,
    private val imageCache: AssetImageCache,
    private val thumbCache: ThumbCache,
    private val onLaunchReplay: (SceneReplayEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, so the grid's item count has to match items.size.
        val entry = items[index]
        // With showAll set, every card shows as unlocked and isUnlocked is never called.
        val unlocked = showAll || entry.isUnlocked(system)
        // The click lambda captures unlocked, so tapping a locked card does nothing.
        ReplayCard(
            entry = entry,
            unlocked = unlocked,
            lang = lang,
            assets = assets,
            cache = imageCache,
            thumbCache = thumbCache,
            onClick = { if (unlocked) onLaunchReplay(entry) },
        )
    }
}
