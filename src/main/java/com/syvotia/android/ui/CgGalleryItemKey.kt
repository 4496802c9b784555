/*
 * Adapts an (index, item) key function to the grid's index-only key callback by looking up the
 * group.
 */
package com.syvotia.android.ui

import com.syvotia.core.gallery.CgGroup

class CgGalleryItemKey(
  private val key: (Int, Any?) -> Any,
  private val items: List<CgGroup>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
