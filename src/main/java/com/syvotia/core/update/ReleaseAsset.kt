/*
 * Describes one downloadable file attached to a release.
 */
package com.syvotia.core.update

data class ReleaseAsset(
    val name: String,
    val downloadUrl: String,
    val sizeBytes: Long,
    val contentType: String,
)
