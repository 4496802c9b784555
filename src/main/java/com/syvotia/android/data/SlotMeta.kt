package com.syvotia.android.data

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Summary of one save slot for listing. Only the thumbnail may be null.
 */
data class SlotMeta(
    val slot: Int,
    val timestamp: Long,
    val scene: String,
    val previewJp: String,
    val previewCn: String,
    /** Decoded screenshot for the slot thumbnail; null when unavailable. */
    val thumbnail: ImageBitmap?,
    val locked: Boolean = false,
)
