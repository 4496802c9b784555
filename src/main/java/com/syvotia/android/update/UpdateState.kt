/*
 * Models an update flow as a closed set of states: idle, checking, up to date, available,
 * downloading with byte counts, downloaded to a local APK file, or failed with a message.
 */
package com.syvotia.android.update

import com.syvotia.core.update.ReleaseInfo
import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class UpToDate(val latest: ReleaseInfo) : UpdateState
    data class Available(val latest: ReleaseInfo) : UpdateState

    data class Downloading(
        val latest: ReleaseInfo,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : UpdateState {
        /** Progress clamped to 0..1, or null when totalBytes is not positive. */
        val fraction: Float?
            get() = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else null
    }

    /**
     * Downloaded pairs the release with the local file it was saved to.
     */
    data class Downloaded(
        val latest: ReleaseInfo,
        val apkFile: File,
    ) : UpdateState

    /**
     * Error optionally keeps the last known release; it defaults to null.
     */
    data class Error(
        val message: String,
        val lastRelease: ReleaseInfo? = null,
    ) : UpdateState
}
