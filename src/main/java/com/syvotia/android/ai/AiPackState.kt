/*
 * Closed set of states for a downloadable AI pack: not installed, checking, available, downloading
 * with progress, installed, or failed. The error state can carry the earlier installed state and a
 * byte count to resume from.
 */
package com.syvotia.android.ai

import com.syvotia.core.ai.AiPackRemoteInfo
import com.syvotia.core.ai.AiPackStats
import java.io.File

sealed interface AiPackState {
    data object NotInstalled : AiPackState

    data object Checking : AiPackState

    data class Available(
        val info: AiPackRemoteInfo,
    ) : AiPackState

    data class Downloading(
        val downloadedBytes: Long,
        val totalBytes: Long,
        val info: AiPackRemoteInfo?,
    ) : AiPackState {
        /**
         * Progress in the range 0 to 1; for example, 512 of 2048 bytes gives 0.25. It is null when
         * the total is zero or negative.
         */
        val fraction: Float?
            get() = if (totalBytes > 0) {
                (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
            } else {
                null
            }
    }

    data class Installed(
        val stats: AiPackStats,
        val path: File,
        val updateInfo: AiPackRemoteInfo? = null,
        val checked: Boolean = false,
    ) : AiPackState

    data class Error(
        val message: String,
        val previousInstalled: Installed? = null,
        val resumableBytes: Long = 0L,
    ) : AiPackState
}
