package com.syvotia.android.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.syvotia.core.gallery.CgGroup

/**
 * The viewer's ◀ callback: each run steps back from the captured variation [count] through
 * [stepPrev] with the captured groups and state holders.
 */
class CgGalleryScreenLambda26(
    private val count: Int,
    private val items: List<CgGroup>,
    private val floatState: MutableFloatState,
    private val stateValue: MutableState<Offset>,
    private val intState: MutableIntState,
    private val intState2: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    stepPrev(
        count,
        items,
        floatState,
        stateValue,
        intState,
        intState2,
    )
  }
}
