package com.syvotia.android.game

/** Dialogue bar placement. */
enum class BarPlacement { SIDE, TOP, OVERLAY, PORTRAIT_BAR }
