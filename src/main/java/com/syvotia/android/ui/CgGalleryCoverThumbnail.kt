package com.syvotia.android.ui

import android.graphics.Bitmap
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.syvotia.android.render.AssetImageCache

/**
 * Load (and memoize) the cover frame from the shared [imageCache], scaled
 * to 320x180; null if the image is missing.
 */
internal suspend fun loadCoverThumbnail(
  thumbCache: LruCache<String, ImageBitmap>,
  coverName: String,
  imageCache: AssetImageCache,
): ImageBitmap? =
    thumbCache.get(coverName)
        ?: imageCache.get("grp", coverName)
            ?.let {
              // Frames of any other size are rescaled with filtering; for example, 1280x720
              // becomes 320x180. A missing image is not cached, so later calls try again.
              if (it.width != AssetImageCache.THUMB_WIDTH || it.height != AssetImageCache.THUMB_HEIGHT) {
                Bitmap.createScaledBitmap(it, AssetImageCache.THUMB_WIDTH, AssetImageCache.THUMB_HEIGHT, true)
              } else {
                it
              }
            }
            ?.asImageBitmap()
            ?.also { thumbCache.put(coverName, it) }
