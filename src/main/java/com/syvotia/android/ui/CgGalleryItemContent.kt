package com.syvotia.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.CgGroup

class CgGalleryItemContent(
  private val items: List<CgGroup>,
  private val showAll: Boolean,
  private val system: SystemData,
  private val imageCache: AssetImageCache,
  private val thumbCache: CgGalleryThumbCache,
  private val viewerGroupId: MutableState<String?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    p1: LazyGridItemScope,
    p2: Int,
    p3: Composer,
    p4: Int,
  ) {
    var p4 = p4
    val `$composer` = p3
    sourceInformation(`$composer`, "C498@21519L26:LazyGridDsl.kt#7791vq")
    // Bits 1-2 track p1's change state. They are computed only when the caller left them unknown
    // (zero).
    if (p4 and 6 == 0) p4 = p4 or if (`$composer`.changed(p1)) 4 else 2
    if (p4 and 48 == 0) p4 = p4 or if (`$composer`.changed(p2)) 32 else 16
    // Mask 147 covers both argument slots plus bits 1 and 128. A result of 146 means both
    // arguments are unchanged, so the previous output is reused.
    if (p4 and 147 == 146 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            1229287273, p4, -1, "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:498)")
      }
      val itemsIndexed = items[p2]
      `$composer`.startReplaceGroup(661362627)
      // With showAll on, every card counts as unlocked and opens the viewer.
      val unlocked = if (showAll) true else itemsIndexed.isUnlocked(system)
      val cover = itemsIndexed.coverFor(system, showAll)
      val imageCache = imageCache
      val thumbCache = thumbCache
      `$composer`.startReplaceGroup(1961009770)
      // The click lambda is rebuilt only when the unlock state, the target holder or the group
      // instance changes. Otherwise the remembered one is reused.
      val invalid = `$composer`.changed(unlocked) or `$composer`.changed(viewerGroupId) or `$composer`.changedInstance(itemsIndexed)
      var it = `$composer`.rememberedValue()
      if (invalid || it === Composer.Companion.Empty) {
        `it` = CgGalleryViewerOpen(unlocked, itemsIndexed, viewerGroupId)
        `$composer`.updateRememberedValue(`it`)
      }
      val onClick = `it` as Function0<Unit>
      `$composer`.endReplaceGroup()
      // Passes AssetImageCache's stability bits in the changed-flags slot for the imageCache
      // argument.
      CgGroupCard(itemsIndexed, cover, unlocked, imageCache, thumbCache, onClick, `$composer`, AssetImageCache.`$stable` shl 9)
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
