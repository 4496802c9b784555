/*
 * Fetches the named file under "grp", unscaled, as a Compose ImageBitmap, or null when the cache
 * returns null.
 */
package com.syvotia.android.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.syvotia.android.render.AssetImageCache

internal suspend fun loadViewerImage(imageCache: AssetImageCache, currentFile: String): ImageBitmap? =
    imageCache.get("grp", currentFile)?.asImageBitmap()
