/*
 * Turns a per-entry content-type function into an index-based one by reading items at the given
 * index on each call.
 */
package com.syvotia.android.ui

import com.syvotia.core.gallery.BgmTrackEntry

public class BgmGalleryContentItemContentType(
    private val contentType: Function1<BgmTrackEntry, Any?>,
    private val items: List<BgmTrackEntry>,
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
