package com.syvotia.android.movie

import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.Closeable
import java.io.IOException

/**
 * Movie decoder backed by the native libwa2movie library.
 *
 * Wraps a native handle; [close] frees it and is safe to call more than once.
 */
class NativeMovieDecoder private constructor(private var handle: Long) : Closeable {

    /** Source frame size in pixels. */
    val width: Int
    val height: Int

    /** Display aspect ratio: sample aspect applied when valid, 16:9 when the height is unknown. */
    val displayAspect: Float

    /** Movie length in ms as reported by the native side. */
    val durationMs: Long

    /** Audio sample rate, or 0 for video-only files. */
    val sampleRate: Int

    val hasAudio: Boolean get() = sampleRate > 0

    init {
        // Slot order must match the native side: width, height, sample-aspect numerator and
        // denominator, duration in ms, sample rate.
        val out = LongArray(6)
        nativeInfo(handle, out)
        width = out[0].toInt()
        height = out[1].toInt()
        val sarNum = out[2]
        val sarDen = out[3]
        val sarValid = sarNum > 0 && sarDen > 0
        val sarF = if (sarValid) sarNum.toFloat() / sarDen.toFloat() else 1f
        // A zero or negative aspect part counts as square pixels. Example: 720x480 with 32:27
        // gives 720 * 1.185 / 480 ≈ 1.78.
        displayAspect = if (height > 0) (width.toFloat() * sarF) / height.toFloat() else 16f / 9f
        durationMs = out[4]
        sampleRate = out[5].toInt()
    }

    /**
     * Decodes the next video frame into [into], which must be a mutable
     * ARGB_8888 bitmap. Frames before [dropBeforeMs] are dropped natively.
     *
     * Returns the native result (the frame's timestamp in ms on success);
     * throws when the native bitmap conversion fails.
     */
    fun nextVideoFrame(into: Bitmap, dropBeforeMs: Long = Long.MIN_VALUE): Long {
        check(handle != 0L) { "closed" }
        require(into.config == Bitmap.Config.ARGB_8888 && into.isMutable) {
            "need a mutable ARGB_8888 bitmap"
        }
        val r = nativeNextVideoFrame(handle, into, dropBeforeMs)
        // Only -2 is turned into an exception; any other result, including other negative values,
        // goes back to the caller unchanged.
        if (r == -2L) throw IOException("bitmap conversion failed")
        return r
    }

    /** Fills [out] with decoded audio samples and returns the native result;
     *  -1 when the file has no audio stream. */
    fun readAudio(out: ShortArray): Int {
        check(handle != 0L) { "closed" }
        // Video-only files never reach the native audio reader.
        if (!hasAudio) return -1
        return nativeReadAudio(handle, out)
    }

    /** Idempotent: the handle is cleared before it is freed. */
    @Synchronized
    override fun close() {
        val h = handle
        // The field is zeroed before freeing, so a second close sees 0 and skips nativeClose.
        handle = 0L
        if (h != 0L) nativeClose(h)
    }

    companion object {
        /** Whether libwa2movie could be loaded; evaluated once. */
        val isAvailable: Boolean by lazy {
            try {
                // A load failure is an UnsatisfiedLinkError, which is not an Exception, hence the
                // Throwable catch. The lazy result is kept, so a failed load is never retried.
                System.loadLibrary("wa2movie")
                true
            } catch (t: Throwable) {
                Log.w(TAG, "libwa2movie unavailable", t)
                false
            }
        }

        /** Opens the movie at [path]; throws IOException when it cannot be opened. */
        @JvmStatic
        fun open(path: String): NativeMovieDecoder {
            if (!isAvailable) throw IOException("libwa2movie not loaded")
            val h = nativeOpen(path)
            // The native open returns 0 on failure.
            if (h == 0L) throw IOException("cannot open movie $path")
            return NativeMovieDecoder(h)
        }

        /** Opens the movie behind the file descriptor of [pfd]. */
        @JvmStatic
        fun open(pfd: android.os.ParcelFileDescriptor): NativeMovieDecoder {
            if (!isAvailable) throw IOException("libwa2movie not loaded")
            val h = nativeOpenFd(pfd.fd)
            if (h == 0L) throw IOException("cannot open movie fd ${pfd.fd}")
            return NativeMovieDecoder(h)
        }

        @JvmStatic private external fun nativeOpen(path: String): Long
        @JvmStatic private external fun nativeOpenFd(fd: Int): Long
        @JvmStatic private external fun nativeInfo(handle: Long, out: LongArray)
        @JvmStatic private external fun nativeNextVideoFrame(handle: Long, bitmap: Bitmap, dropBeforeMs: Long): Long
        @JvmStatic private external fun nativeReadAudio(handle: Long, out: ShortArray): Int
        @JvmStatic private external fun nativeClose(handle: Long)

        private const val TAG = "NativeMovieDecoder"
    }
}
