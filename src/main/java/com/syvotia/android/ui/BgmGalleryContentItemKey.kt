/*
 * Turns a per-entry key function into an index-based one by looking up the entry in items at each
 * call.
 */
package com.syvotia.android.ui

import com.syvotia.core.gallery.BgmTrackEntry

public class BgmGalleryContentItemKey(
    private val key: Function1<BgmTrackEntry, Any>,
    private val items: List<BgmTrackEntry>,
) : Function1<Int, Any> {
    public override fun invoke(
        index: Int,
    ): Any {
        return key.invoke(items.get(index))
    }
}
