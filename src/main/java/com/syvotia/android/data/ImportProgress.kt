package com.syvotia.android.data

/**
 * Live status of the asset import, published as files are scanned and copied.
 */
data class ImportProgress(
    val phase: Phase,
    val filesDone: Int = 0,
    val filesTotal: Int = 0,
    val bytesDone: Long = 0,
    val bytesTotal: Long = 0,
    /** Name of the file currently being scanned/copied. */
    val current: String = "",
    /** Optional status message; null by default. */
    val message: String? = null,
) {
    /**
     * Only SCANNING and COPYING count as running. Example: 750 of 1000 bytes gives a fraction of
     * 0.75; a byte count past the total is clamped to 1.
     */
    enum class Phase { SCANNING, COPYING, DONE, FAILED, CANCELLED }

    /** 0..1 overall fraction from the byte totals (0 while the total is unknown). */
    val fraction: Float
        get() = if (bytesTotal > 0) (bytesDone.toDouble() / bytesTotal).toFloat().coerceIn(0f, 1f)
                else 0f

    /** True while scanning or copying. */
    val running: Boolean get() = phase == Phase.SCANNING || phase == Phase.COPYING
}
