package com.syvotia.android.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syvotia.core.gallery.CgGroup

/**
 * A zero-argument callback that forwards the captured count, items and state holders to
 * cgGalleryScreenLambda26 each time it runs.
 */
class CgGalleryScreenLambda26(
    private val count: Int,
    private val items: List<CgGroup>,
    private val floatState: MutableFloatState,
    private val stateValue: MutableState<String?>,
    private val intState: MutableIntState,
    private val intState2: MutableIntState,
) : Function0<Unit> {
  override fun invoke() {
    cgGalleryScreenLambda26(
        count,
        items,
        floatState,
        stateValue,
        intState,
        intState2,
    )
  }
}
