package com.syvotia.android.ui

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

/** Small LRU cache for 320x180 cover thumbnails. */
class CgGalleryThumbCache internal constructor() : LruCache<String, ImageBitmap>(256)
