/*
 * Renders one grid cell for an index. It looks up the group and treats it as unlocked when showAll
 * is set or the group reports itself unlocked. It picks the cover for that mode and passes
 * everything, with a viewer-opening click handler, to CgGroupCard.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.CgGroup

/** Item content of the CG grid: one [CgGroupCard] per group, opening the viewer when unlocked. */
class CgGalleryItemContent(
  private val items: List<CgGroup>,
  private val showAll: Boolean,
  private val system: SystemData,
  private val imageCache: AssetImageCache,
  private val thumbCache: CgGalleryThumbCache,
  private val viewerGroupId: MutableState<String?>,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val group = items[index]
    val unlocked = if (showAll) true else group.isUnlocked(system)
    val cover = group.coverFor(system, showAll)
    // Keyed on unlocked, viewerGroupId and group, so the handler is rebuilt when any of them
    // changes, such as a group becoming unlocked.
    val onClick = remember(unlocked, viewerGroupId, group) {
      CgGalleryViewerOpen(unlocked, group, viewerGroupId)
    }
    CgGroupCard(group, cover, unlocked, imageCache, thumbCache, onClick)
  }
}
