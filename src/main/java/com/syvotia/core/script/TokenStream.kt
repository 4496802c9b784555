/*
 * Splits a byte parameter block on commas into tokens and gives bounds-checked access to each one
 * as raw bytes or parsed rich text.
 */
package com.syvotia.core.script

import com.syvotia.core.text.RichText
import com.syvotia.core.text.ScenarioTextParser

class TokenStream(val tokens: List<ByteArray>) {
    companion object {
        /** Split a parameter block on 0x2C, keeping **every** token even the trailing one. */
        fun split(data: ByteArray): TokenStream {
            val out = ArrayList<ByteArray>()
            var start = 0
            for (i in data.indices) {
                if (data[i] == ','.code.toByte()) { out.add(data.copyOfRange(start, i)); start = i + 1 }
            }
            // The final token is added even when it is empty, so "a,b," gives three tokens and
            // empty input gives one empty token.
            out.add(data.copyOfRange(start, data.size))
            return TokenStream(out)
        }
    }
    val size: Int get() = tokens.size
    /**
     * An out-of-range index gives an empty array instead of throwing.
     */
    fun get(i: Int): ByteArray = if (i in tokens.indices) tokens[i] else ByteArray(0)
    fun rich(i: Int): RichText = if (i in tokens.indices) ScenarioTextParser.parse(tokens[i]) else RichText.EMPTY
}
