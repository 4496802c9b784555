/*
 * Fixed palette shared across the UI as Compose colors.
 */
package com.syvotia.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Hex values are ARGB; Panel, PanelSoft, Button and ButtonActive are translucent.
 */
object Wa2Colors {
    val Night      = Color(0xFF0B1020)
    val Panel      = Color(0xE6141C30)
    val PanelSoft  = Color(0xE61E2A44)
    val Accent     = Color(0xFF9FC6FF)
    val AccentDim  = Color(0xFF4A6A99)
    val Text       = Color(0xFFF2F5FA)
    val TextDim    = Color(0xFFA8B3C7)
    val Name       = Color(0xFFFFD9A0)
    /**
     * ButtonActive has a larger alpha byte than Button, so the active state draws more opaque.
     */
    val Button     = Color(0x66203050)
    val ButtonActive = Color(0x99305088)
    /**
     * Same ARGB value as AccentDim.
     */
    val Border     = Color(0xFF4A6A99)
}
