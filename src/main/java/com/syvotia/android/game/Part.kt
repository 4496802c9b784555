package com.syvotia.android.game

import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextLang

/** A run of rich text with its language, pixel size and color. */
internal data class Part(
    val rich: RichText, val lang: TextLang, val sizePx: Float, val color: Int,
)
