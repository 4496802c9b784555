package com.syvotia.android.ui

/**
 * A screen is treated as COMPACT when it is portrait or narrower than
 * [COMPACT_MAX_WIDTH_DP].
 */
object ScreenClass {
    const val COMPACT_MAX_WIDTH_DP = 600f

    /**
     * A square screen is not portrait, because equal sides fail the strict comparison.
     */
    fun isPortrait(widthDp: Float, heightDp: Float): Boolean = heightDp > widthDp

    /** COMPACT iff portrait OR width < 600dp. */
    fun isCompact(isPortrait: Boolean, widthDp: Float): Boolean =
        isPortrait || widthDp < COMPACT_MAX_WIDTH_DP
}
