package com.syvotia.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.CgGroup

/**
 * Holds the grid's state and adds one item per group ([groupItems]) to the receiving
 * LazyGridScope whenever the grid content is built.
 */
class CgGalleryGridContent(
    private val items: List<CgGroup>,
    private val showAll: Boolean,
    private val system: SystemData,
    private val imageCache: AssetImageCache,
    private val thumbCache: CgGalleryThumbCache,
    private val viewerGroupId: MutableState<String?>,
) : (LazyGridScope) -> Unit {
  override fun invoke(gridScope: LazyGridScope) {
    gridScope.groupItems(
        items,
        showAll,
        system,
        imageCache,
        thumbCache,
        viewerGroupId,
    )
  }
}
