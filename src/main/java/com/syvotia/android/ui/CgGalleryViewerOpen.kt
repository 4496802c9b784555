/*
 * Click handler that opens the viewer by writing the group id into the shared viewerGroupId state.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.MutableState

import com.syvotia.core.gallery.CgGroup

internal class CgGalleryViewerOpen(
    private val unlocked: Boolean,
    private val `group`: CgGroup,
    private val viewerGroupId: MutableState<String?>,
) : Function0<Unit> {
  override fun invoke() {
    // Clicks on locked groups leave the state unchanged.
    if (unlocked) {
      viewerGroupId.value = `group`.id
    }
  }
}
