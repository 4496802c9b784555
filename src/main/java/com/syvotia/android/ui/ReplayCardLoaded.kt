package com.syvotia.android.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.syvotia.android.render.AssetImageCache

/**
 * Async thumbnail loader for one replay card: fetches the GRP image for
 * [file] from the shared [AssetImageCache] and converts it to an [ImageBitmap].
 */
internal class ReplayCardLoaded(
    private val imageCache: AssetImageCache,
    private val file: String,
) {
    suspend operator fun invoke(): ImageBitmap? {
        // A null from the cache means there is no image, so the card gets no thumbnail rather than
        // an error.
        val pixels = imageCache.get("grp", file) ?: return null
        return pixels.asImageBitmap()
    }
}
