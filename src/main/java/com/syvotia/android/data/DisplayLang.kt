package com.syvotia.android.data

import kotlinx.serialization.Serializable

/** Which text a line shows. 双 both · 中 Chinese only · 日 Japanese only. */
@Serializable
enum class DisplayLang(val label: String) {
    BOTH("双"),
    CN("中"),
    JP("日");

    /** Whether to draw each language for a line's text pair. */
    val showCn: Boolean get() = this != JP
    /**
     * BOTH shows both; each single mode hides only the other language.
     */
    val showJp: Boolean get() = this != CN

    /** Cycle 双 → 中 → 日. */
    fun next(): DisplayLang = when (this) {
        BOTH -> CN
        CN -> JP
        JP -> BOTH
    }

    /** From BOTH, hide Chinese (leaving 日 only); from either single
     *  language, restore 双. */
    fun toggleJpBoth(): DisplayLang = if (this == BOTH) JP else BOTH
}
