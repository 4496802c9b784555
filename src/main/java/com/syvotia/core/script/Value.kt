/*
 * Script scalar values form a sealed hierarchy whose variants serialize under short tags, so the
 * "i", "f", "s", "t", "g", "lr" and "la" names are the stored format.
 */
package com.syvotia.core.script

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 실행 시 다루는 스칼라 값.
 */
@Serializable
sealed class Value {
    @Serializable @SerialName("i") data class I(val v: Int) : Value()
    @Serializable @SerialName("f") data class F(val v: Float) : Value()
    @Serializable @SerialName("s") data class Str(val s: String) : Value()
    /** tag-table 인덱스. */
    @Serializable @SerialName("t") data class Text(val token: Int) : Value()
    @Serializable @SerialName("g") data class GRef(val index: Int) : Value()
    @Serializable @SerialName("lr") data class LRef(val index: Int, val elem: Int) : Value()
    @Serializable @SerialName("la") data class LArr(val index: Int) : Value()

    /**
     * Only the three index-carrying variants GRef, LRef and LArr count as references.
     */
    val isRef: Boolean get() = this is GRef || this is LRef || this is LArr

    companion object {
        val ZERO = I(0)
        val ONE = I(1)
        /**
         * Returns the shared ONE or ZERO; data-class equality makes them equal to any I(1) or
         * I(0).
         */
        fun of(b: Boolean): I = if (b) ONE else ZERO
    }
}
