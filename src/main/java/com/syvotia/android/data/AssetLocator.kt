package com.syvotia.android.data

import android.content.Context

import com.syvotia.core.archive.Wa2Assets

import java.io.File

/**
 * Finds the game-asset directory: a user override first, then the app-storage
 * import dir, then the adb-pushed /data/local/tmp fallback.
 */
object AssetLocator {

    const val TMP_DIR = "/data/local/tmp/wa2"

    /** App-storage dir the importer copies into. */
    fun importDir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "wa2")

    /** Probe every candidate, in priority order, and report which are usable. */
    fun candidates(context: Context, settings: Settings): List<AssetCandidate> {
        val paths = mutableListOf<Pair<File, String>>()
        // A null or blank override is skipped, so it never shadows the later directories.
        settings.assetPath?.takeIf { it.isNotBlank() }?.let {
            paths += File(it) to "自定义 Custom"
        }
        paths += importDir(context) to "应用目录 App storage"
        paths += File(TMP_DIR) to "adb /data/local/tmp"
        // If the override names the import or tmp dir, only the first entry stays, keeping the
        // higher-priority label.
        return paths
            .distinctBy { (dir, _) -> dir.absolutePath }
            .map { (dir, label) -> AssetCandidate(dir, label, dir.isDirectory, isValid(dir)) }
    }

    /** First usable asset directory, or null if none is present yet. */
    fun locate(context: Context, settings: Settings): File? =
        candidates(context, settings).firstOrNull { it.valid }?.dir

    /** A directory is valid when the [Wa2Assets] probe accepts it; any failure counts as invalid. */
    fun isValid(dir: File): Boolean {
        if (!dir.isDirectory) return false
        // use closes the probe; any exception while opening or checking counts as invalid instead
        // of propagating.
        return runCatching { Wa2Assets(dir).use { it.isValid } }.getOrDefault(false)
    }
}
