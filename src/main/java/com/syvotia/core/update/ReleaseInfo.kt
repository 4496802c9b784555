package com.syvotia.core.update

/** Normalized GitHub release. */
data class ReleaseInfo(
    val tagName: String,
    /** Tag name without a leading "v" or "V" prefix. */
    val version: String,
    val title: String,
    val body: String,
    val publishedAt: String?,
    val htmlUrl: String,
    /** APK asset (preferably `syvotia-*-release.apk`). Null if absent. */
    val apkAsset: ReleaseAsset?,
    val isPreRelease: Boolean = false,
)
