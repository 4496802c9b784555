package com.syvotia.android.ui

import com.syvotia.core.gallery.SceneReplayEntry

/** Per-slot content-type delegate: resolves [items] at [index] then calls [contentType]. */
internal class ItemContentTypeAt(
    private val contentType: (SceneReplayEntry) -> Any?,
    private val items: List<SceneReplayEntry>,
) : (Int) -> Any? {
    /**
     * Slots with equal content types can reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
