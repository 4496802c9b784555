package com.syvotia.android.game

/** A quick-menu-bar button: label, highlight, and the tap callback. */
data class QuickAction(
    val label: String,
    val active: Boolean = false,
    /** Fallback label shown when [label] doesn't fit the button.
     *  null = no fallback; the full label is always shown. */
    val shortLabel: String? = null,
    val onClick: () -> Unit,
)
