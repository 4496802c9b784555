/*
 * Adapts an entry-based span function to the index-based form a lazy grid's span lambda takes, by
 * looking the entry up in items first.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.syvotia.core.gallery.SceneReplayEntry

/** Per-slot [GridItemSpan] delegate: resolves [items] at [index] then calls [span]. */
internal class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, SceneReplayEntry) -> GridItemSpan,
    private val items: List<SceneReplayEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
