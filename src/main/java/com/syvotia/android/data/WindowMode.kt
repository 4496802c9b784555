/*
 * Serializable dialogue window style, whose next() alternates between its two values.
 */
package com.syvotia.android.data

import kotlinx.serialization.Serializable

/** Dialogue window style. */
@Serializable
enum class WindowMode(val label: String) {
    ADV("ADV"),
    NOVEL("NOVEL");

    /**
     * Any value other than ADV yields ADV.
     */
    fun next(): WindowMode = if (this == ADV) NOVEL else ADV
}
