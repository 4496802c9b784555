package com.syvotia.android.ui

import androidx.compose.ui.graphics.Color

// Shared constants used by the update section: a cache directory name and two status colours.
private const val FEEDBACK_CACHE_DIR = "feedback"

/**
 * ARGB hex; the leading FF keeps both colours fully opaque.
 */
private val UPDATE_OK = Color(0xFF8FD3A8)
private val UPDATE_ERR = Color(0xFFFFB0A0)
