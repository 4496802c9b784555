package com.syvotia.android.data

import java.io.File

/** A probed asset location. */
data class AssetCandidate(
    val dir: File,
    val label: String,
    val exists: Boolean,
    val valid: Boolean,
)
