/*
 * Holds a serializable half-open character range with a clamped length and membership tests.
 */
package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/** A half-open [start, end) character range. */
@Serializable
data class CharSpan(val start: Int, val end: Int) {
    /**
     * Inverted spans, such as start 5 and end 3, report length 0.
     */
    val length: Int get() = (end - start).coerceAtLeast(0)
    val isEmpty: Boolean get() = end <= start
    fun contains(index: Int): Boolean = index in start until end
}
