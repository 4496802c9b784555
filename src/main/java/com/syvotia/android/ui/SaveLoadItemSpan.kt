/*
 * Converts a per-item span function into the index-based form that lazy grids call, passing the
 * span scope through.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SaveLoadItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        spanScope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // An index outside items makes the list lookup throw.
        return span(spanScope, items[index])
    }
}
