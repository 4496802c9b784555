/*
 * Pairs a choice's integer token with jp text and nullable cn text.
 */
package com.syvotia.core.engine

import com.syvotia.core.text.RichText

data class ChoiceOption(val token: Int, val jp: RichText, val cn: RichText?)
