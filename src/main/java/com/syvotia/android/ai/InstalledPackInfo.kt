package com.syvotia.android.ai

import kotlinx.serialization.Serializable

/**
 * Metadata describing the install of a model pack: its sha256, size, update time and tag.
 */
@Serializable
data class InstalledPackInfo(
    val sha256: String? = null,
    val sizeBytes: Long = -1,
    val updatedAt: String? = null,
    val tag: String? = null,
)
