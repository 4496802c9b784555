/*
 * Bundles a dialogue line's LineRef, jp text, nullable cn and speaker texts, and read flag.
 */
package com.syvotia.core.engine

import com.syvotia.core.text.RichText

data class DialogueLine(
    val ref: LineRef,
    val jp: RichText,
    val cn: RichText?,
    val speakerJp: RichText?,
    val speakerCn: RichText?,
    val read: Boolean,
)
