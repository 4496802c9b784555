/*
 * Holds the current version string, the latest release and whether an update exists.
 */
package com.syvotia.core.update

data class UpdateCheckResult(
    val currentVersion: String,
    val latest: ReleaseInfo,
    val updateAvailable: Boolean,
)
