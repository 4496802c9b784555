package com.syvotia.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.syvotia.android.render.AssetImageCache
import com.syvotia.core.archive.Wa2Assets

/** Closes the asset cache + [Wa2Assets] when the DisposableEffect tears down. */
internal class ReplayDispose(
    private val imageCache: AssetImageCache,
    private val assets: Wa2Assets,
) : DisposableEffectResult {
    override fun dispose() {
        // Both resources close here, so neither may be used after the effect is disposed.
        imageCache.close()
        assets.close()
    }
}
