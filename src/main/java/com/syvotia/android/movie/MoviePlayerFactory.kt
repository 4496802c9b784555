package com.syvotia.android.movie

import android.util.Log
import java.io.File
import java.io.IOException

/** Opens archive movies for [AsfMoviePlayer]. */
object MoviePlayerFactory {
    private const val TAG = "MoviePlayerFactory"

    /** A decoder for [file], or null when the native decoder is missing or cannot open it. */
    fun open(file: File): NativeMovieDecoder? {
        if (!NativeMovieDecoder.isAvailable) return null
        return try {
            NativeMovieDecoder.open(file.absolutePath)
        } catch (e: IOException) {
            Log.w(TAG, "cannot open movie ${file.name}", e)
            null
        }
    }
}
