package com.syvotia.android.ui

import androidx.compose.runtime.DisposableEffectResult

import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.archive.Wa2Assets

class CgGalleryScreenDisposable(
  private val imageCache: AssetImageCache,
  private val assets: Wa2Assets,
) : DisposableEffectResult {
  /** Close the image cache and the assets once the screen leaves composition. */
  override fun dispose() {
    // Both are closed on every dispose, so neither can be used after the screen leaves.
    imageCache.close()
    assets.close()
  }
}
