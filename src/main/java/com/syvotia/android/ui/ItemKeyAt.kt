package com.syvotia.android.ui

import com.syvotia.core.gallery.SceneReplayEntry

/** Per-slot key delegate: resolves [items] at the index then calls [key]. */
internal class ItemKeyAt(
    private val key: (SceneReplayEntry) -> Any,
    private val items: List<SceneReplayEntry>,
) : (Int) -> Any {
    /**
     * Index must be within items; each returned key must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
