/*
 * Holds a grammar pattern and the chunk indices it covers. equals and hashCode compare the
 * IntArray by content, and the hash leaves out jlpt, which stays consistent with equals.
 */
package com.syvotia.core.ai

data class PackGrammar(
    val pattern: String,
    val chunkIndices: IntArray,
    val explanation: String,
    val jlpt: String? = null,
) {
    override fun equals(other: Any?) =
        other is PackGrammar &&
            pattern == other.pattern &&
            chunkIndices.contentEquals(other.chunkIndices) &&
            explanation == other.explanation &&
            jlpt == other.jlpt

    override fun hashCode(): Int {
        var h = pattern.hashCode()
        h = 31 * h + chunkIndices.contentHashCode()
        h = 31 * h + explanation.hashCode()
        return h
    }
}
