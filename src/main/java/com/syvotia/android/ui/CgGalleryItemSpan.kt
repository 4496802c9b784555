/*
 * Adapts a span function that takes the scope, index and item to the grid's two-argument span
 * callback by supplying items[index].
 */
package com.syvotia.android.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.syvotia.core.gallery.CgGroup

class CgGalleryItemSpan(
  private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
  private val items: List<CgGroup>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * An index outside items throws IndexOutOfBoundsException.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(scope, index, items[index])
}
