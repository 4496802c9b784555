/*
 * Records how alignSpans placed each surface: exact match, punctuation-tolerant fuzzy match, or
 * unaligned.
 */
package com.syvotia.core.ai

import kotlinx.serialization.Serializable

@Serializable
enum class SpanAlignment { EXACT, FUZZY, UNALIGNED }
