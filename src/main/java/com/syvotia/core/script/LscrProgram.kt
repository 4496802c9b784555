package com.syvotia.core.script

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A parsed .bnr: a flat little-endian word (int) stream, read sequentially and branching on opcode words.
 * We index by WORD (byte offset / 4). This holds the geometry the editor needs: control-block
 * extents, the jump span map, the for-block index, a call census and the ENTRY point.
 */
class LscrProgram(
    val name: String,
    /** the program as little-endian int32 words. */
    val words: IntArray,
    /** label id -> byte offset; 0 is the entrypoint. */
    val labels: Map<Int, Int>,
) {
    /** byte offset where opcodes start: word 1, or 8 when the program is shorter. */
    val headerBytes: Int = if (1 < words.size) words[1] else 8
    /**
     * Without a label 0, execution starts where the opcodes start.
     */
    val entry: Int get() = labels[0] ?: headerBytes

    /** the jump span map: the offset named by a control block with sub-opcode 2 -> the offset stored beside it. */
    val elseEnd: Map<Int, Int>
    /** for-block info keyed by its condition. */
    val forByCond: Map<Int, ForInfo>
    /** call census: first operand of opcode 4 -> times seen. */
    val callCensus: Map<Int, Int>

    init {
        val jumps = HashMap<Int, Int>()
        val fors = HashMap<Int, ForInfo>()
        val census = HashMap<Int, Int>()
        // The walk starts at the opcode start in words; headerBytes 8 means word 2.
        var wo = headerBytes / 4
        while (wo < words.size) {
            when (words[wo]) {
                0 -> {
                    val sub = words.getOrNull(wo + 1) ?: -1
                    when (sub) {
                        2 -> {
                            val elseOffset = words.getOrNull(wo + 2) ?: 0
                            val endOffset = words.getOrNull(wo + 3) ?: 0
                            // A zero target is never recorded, so offset 0 is never a span key.
                            if (elseOffset != 0) jumps[elseOffset] = endOffset
                        }
                        5 -> {
                            // The four words after the sub-opcode fill ForInfo; a later block with
                            // the same condition replaces an earlier one.
                            if (wo + 5 < words.size) {
                                val t = ForInfo(words[wo + 2], words[wo + 3], words[wo + 4], words[wo + 5])
                                fors[t.cond] = t
                            }
                        }
                    }
                    // controlLength is always at least 2, so the walk always moves forward.
                    wo += controlLength(words, wo)
                }
                1, 2, 3, 6 -> wo += 2   // two-word opcodes
                4 -> {
                    // A call with no operand word is counted under -1.
                    census.merge(words.getOrNull(wo + 1) ?: -1, 1) { a, b -> a + b }
                    wo += 2
                }
                5 -> wo += 3
                else -> wo++
            }
        }
        // follow chains of plain jumps (sub-opcode 3) from each span start, at most 64 hops,
        // and give every offset reached the same end as the span it started from.
        for ((elseOffset, endOffset) in jumps.entries.toList()) {
            var p = elseOffset; var steps = 0
            // The 64-hop cap bounds the walk even if jumps form a longer chain.
            while (steps++ < 64) {
                val w = words.getOrNull(p / 4) ?: break
                // Only a control block with sub-opcode 3 continues the chain; its third word is
                // the next byte offset.
                val nxt = if (w == 0 && words.getOrNull(p / 4 + 1) == 3) words.getOrNull(p / 4 + 2) ?: 0
                          else break
                // Stopping at an offset already mapped keeps existing span ends and ends loops
                // back into the chain.
                if (nxt == 0 || jumps.containsKey(nxt)) break
                jumps[nxt] = endOffset; p = nxt
            }
        }
        elseEnd = jumps; forByCond = fors; callCensus = census
    }

    /** number of int32 words in the control block at word index `w`. */
    fun controlLength(w: Int): Int = controlLength(words, w)

    /**
     * Offsets outside the word array read as 0 instead of throwing.
     */
    fun wordAt(byteOffset: Int): Int = if (byteOffset / 4 in words.indices) words[byteOffset / 4] else 0

    companion object {
        /** @throws IllegalArgumentException on a non-LSCR header. */
        fun parse(name: String, data: ByteArray): LscrProgram {
            // 12 bytes covers the magic, the header word and the label count.
            require(data.size >= 12 && data[0] == 'L'.code.toByte() && data[1] == 'S'.code.toByte() &&
                    data[2] == 'C'.code.toByte() && data[3] == 'R'.code.toByte()) { "$name: not LSCR" }
            // Trailing bytes past the last whole word are ignored.
            val nWords = data.size / 4
            val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            val words = IntArray(nWords) { buf.getInt(it * 4) }
            val nLabels = words[2]
            val labels = HashMap<Int, Int>()
            for (i in 0 until nLabels) {
                // Label i is the pair at words 3+2i (id) and 4+2i (offset); label 1 uses words 5
                // and 6.
                val lw = 3 + i * 2
                if (lw + 1 < nWords) labels[words[lw]] = words[lw + 1]
            }
            return LscrProgram(name, words, labels)
        }

        /** number of int32 words in the control block (opcode 0) at word index `w`, chosen by its sub-opcode. */
        fun controlLength(words: IntArray, w: Int): Int {
            val sub = words.getOrNull(w + 1) ?: -1
            return when (sub) {
                2 -> 4; 3, 6, 12 -> 3; 5 -> 6
                // Sub-opcode 7 has a count clamped to 0..4096, then two words per entry; a count
                // of 3 gives 10 words.
                7 -> { val n = (words.getOrNull(w + 2) ?: 0).coerceIn(0, 4096); 4 + n * 2 }
                else -> 2
            }
        }
    }
}
