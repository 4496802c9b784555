package com.syvotia.android.bridge

import android.graphics.Bitmap

/** Opaque handle to whatever one backend hands back for rendering. */
interface StageHandle {
    /** Captures a thumbnail of the current stage image. */
    fun captureThumbnail(): Bitmap?
}
