package com.syvotia.android.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.syvotia.core.gallery.CgGroup

/**
 * The viewer's ◀ callback: each run steps back from the captured [variation] through
 * [stepPrev] with the captured groups and state holders.
 */
class CgViewerStepPrevAction(
    private val variation: Int,
    private val groups: List<CgGroup>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val groupIndex: MutableIntState,
    private val variationIndex: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    stepPrev(
        variation,
        groups,
        scale,
        offset,
        groupIndex,
        variationIndex,
    )
  }
}
