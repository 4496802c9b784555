/*
 * Describes one downloadable pack asset by tag, name, URL and byte size; sha256 and updatedAt may
 * be null.
 */
package com.syvotia.core.ai

data class AiPackRemoteInfo(
    val tag: String,
    val assetName: String,
    val downloadUrl: String,
    val sizeBytes: Long,
    val sha256: String?,
    val updatedAt: String?,
    val fromFallback: Boolean = false,
    val apiError: String? = null
)
