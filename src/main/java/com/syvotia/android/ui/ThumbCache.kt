package com.syvotia.android.ui

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

/** LRU of up to 64 card thumbnails. */
internal class ThumbCache : LruCache<String, ImageBitmap>(64)
