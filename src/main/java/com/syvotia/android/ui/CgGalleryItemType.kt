package com.syvotia.android.ui

import com.syvotia.core.gallery.CgGroup

class CgGalleryItemType(
  private val items: List<CgGroup>,
) : Function1<Int, Any?> {
  // Items have no content type; the lookup still checks the index.
  override fun invoke(index: Int): Any? {
    items[index]
    // Null gives every cell the same content type, so cells can be reused interchangeably.
    return null
  }
}
