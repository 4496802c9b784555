package com.syvotia.android.render

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.image.AmpLut
import com.syvotia.core.image.BmpDecoder
import com.syvotia.core.image.TgaDecoder
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pictures of one [Wa2Assets] (TGA or BMP) decoded into Android bitmaps, kept up to
 * [maxBytesTotal] bytes and evicted least recently used first. A picture graded by AMP tables
 * (`grp/` LUT files, see [AmpLut]) is cached apart from the plain one.
 */
class AssetImageCache(
    private val assets: Wa2Assets,
    private val maxBytesTotal: Int = DEFAULT_MAX_BYTES,
) : Closeable {
    /** Access-ordered, so the eldest entry is the least recently used. */
    private val entries = LinkedHashMap<String, Bitmap>(64, 0.75f, true)
    private var bytes = 0L
    private val luts = HashMap<String, AmpLut?>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var closed = false

    /** [dir]/[name] graded by [lut] and then [effectLut]; null when missing or undecodable. */
    suspend fun getGraded(dir: String, name: String, lut: String?, effectLut: String? = null): Bitmap? =
        withContext(Dispatchers.IO) { bitmap(dir, name, lut, effectLut) }

    /** [dir]/[name] as stored. */
    suspend fun get(dir: String, name: String): Bitmap? = getGraded(dir, name, null)

    /** The cached [dir]/[name], without loading it. */
    fun peek(dir: String, name: String): Bitmap? = synchronized(this) { entries[key(dir, name, null, null)] }

    /** Loads [dir]/[name] in the background so a later [get] finds it cached. */
    fun prefetch(dir: String, name: String) {
        if (closed || peek(dir, name) != null) return
        scope.launch { bitmap(dir, name, null, null) }
    }

    /** A `grp/` picture for the CG viewer. Blocking: call it off the main thread. */
    fun loadGroupBitmap(name: String): ImageBitmap? = bitmap("grp", name, null, null)?.asImageBitmap()

    /** A `grp/` picture for a card. Blocking: call it off the main thread. */
    fun load(name: String): ImageBitmap? = bitmap("grp", name, null, null)?.asImageBitmap()

    /** A `grp/` CG scaled to a THUMB_WIDTH×THUMB_HEIGHT cover. Blocking: call it off the main thread. */
    fun cgThumb(name: String): ImageBitmap? {
        val full = bitmap("grp", name, null, null) ?: return null
        val thumb = if (full.width == THUMB_WIDTH && full.height == THUMB_HEIGHT) full
        else Bitmap.createScaledBitmap(full, THUMB_WIDTH, THUMB_HEIGHT, true)
        return thumb.asImageBitmap()
    }

    /** Shrinks the cache to half its budget. */
    fun trim() = synchronized(this) { trimTo(maxBytesTotal / 2L) }

    /** Drops every cached bitmap; the cache stays usable. */
    fun clear() = synchronized(this) { trimTo(0L) }

    /**
     * Drops what the cache holds for [scenes]' pictures. Pictures are not recorded per scene, so
     * every cached bitmap goes.
     */
    fun releaseGameScenes(scenes: List<String>) = clear()

    /** Stops background loads and drops everything; later loads return null. */
    override fun close() {
        closed = true
        scope.cancel()
        clear()
    }

    private fun key(dir: String, name: String, lut: String?, effectLut: String?): String =
        "${dir.lowercase()}/${name.lowercase()}|${lut?.lowercase().orEmpty()}|${effectLut?.lowercase().orEmpty()}"

    /** Cached bitmap, or decoded, graded and cached now. */
    private fun bitmap(dir: String, name: String, lut: String?, effectLut: String?): Bitmap? {
        if (closed) return null
        val k = key(dir, name, lut, effectLut)
        synchronized(this) { entries[k]?.let { return it } }
        val bmp = decode(dir, name) ?: return null
        lut?.let(::ampLut)?.let { StageComposer.applyLut(bmp, it) }
        effectLut?.let(::ampLut)?.let { StageComposer.applyLut(bmp, it) }
        synchronized(this) {
            if (closed) return bmp
            entries.put(k, bmp)?.let { bytes -= it.allocationByteCount }
            bytes += bmp.allocationByteCount
            trimTo(maxBytesTotal.toLong())
        }
        return bmp
    }

    private fun decode(dir: String, name: String): Bitmap? = try {
        val data = assets.read(dir, name)
        if (data == null) {
            null
        } else {
            // Straight alpha, the form Bitmap.setPixels takes.
            val img = if (name.endsWith(".bmp", ignoreCase = true)) BmpDecoder.decode(data)
            else TgaDecoder.decode(data, premultiply = false)
            Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888).apply {
                setPixels(img.pixels, 0, img.width, 0, 0, img.width, img.height)
                setHasAlpha(img.hasAlpha)
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "cannot decode $dir/$name", e)
        null
    }

    /** The AMP table [name] in `grp/` (a bare name gets `.amp`), parsed once; null when missing. */
    private fun ampLut(name: String): AmpLut? = synchronized(luts) {
        luts.getOrPut(name.lowercase()) {
            val file = if ('.' in name) name else "$name.amp"
            runCatching { assets.read("grp", file)?.let { AmpLut.parse(file, it) } }
                .onFailure { Log.w(TAG, "bad AMP table $file", it) }
                .getOrNull()
        }
    }

    /** Evicts least recently used entries until at most [limit] bytes stay. Holds the lock. */
    private fun trimTo(limit: Long) {
        val iter = entries.entries.iterator()
        while (bytes > limit && iter.hasNext()) {
            bytes -= iter.next().value.allocationByteCount
            iter.remove()
        }
    }

    companion object {
        private const val TAG = "AssetImageCache"
        const val DEFAULT_MAX_BYTES = 64 * 1024 * 1024
        const val THUMB_WIDTH = 320
        const val THUMB_HEIGHT = 180
    }
}
