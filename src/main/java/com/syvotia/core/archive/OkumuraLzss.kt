package com.syvotia.core.archive

/**
 * LZSS decompressor for compressed KCAP entries.
 *
 * Bit stream: 1 = literal byte copied from the stream; 0 = back-reference of two
 * bytes: the position in a 4096-byte ring is the first byte plus the high nibble of
 * the second byte shifted left by 4, and the length is the low nibble + 3.
 *
 * Ring semantics:
 *  - the window starts zero-filled;
 *  - a copied/back-referenced byte is written to BOTH the output and the ring;
 *  - back-references wrap modulo the ring size, so overlapping (run-like) matches work.
 */
object OkumuraLzss {
    private const val RING_SIZE = 4096 // 0x1000
    private const val RING_MASK = RING_SIZE - 1
    private const val RING_START = 0x0FEE

    /**
     * @param src  source buffer
     * @param srcOff  offset of the compressed stream within [src]
     * @param srcLen  compressed stream length in bytes (clamped to the end of [src])
     * @param usize expected decompressed size
     * @return the decompressed bytes (length == [usize])
     */
    fun decompress(src: ByteArray, srcOff: Int, srcLen: Int, usize: Int): ByteArray {
        val out = ByteArray(usize)
        val ring = ByteArray(RING_SIZE) // starts zero-filled
        var ringPos = RING_START
        var outPos = 0
        var inPos = srcOff
        val srcEnd = (srcOff + srcLen).coerceAtMost(src.size)

        while (inPos < srcEnd && outPos < usize) {
            val flags = src[inPos++].toInt() and 0xFF
            for (bit in 0..7) {
                if (outPos >= usize || inPos >= srcEnd) return out
                if (flags and (1 shl bit) != 0) {
                    // literal
                    val c = src[inPos++]
                    out[outPos++] = c
                    ring[ringPos] = c
                    ringPos = (ringPos + 1) and RING_MASK
                } else {
                    if (inPos + 1 >= srcEnd) return out
                    val a = src[inPos++].toInt() and 0xFF
                    val b = src[inPos++].toInt() and 0xFF
                    var pos = a or ((b and 0xF0) shl 4)
                    val runLen = (b and 0x0F) + 3
                    var i = 0
                    while (i < runLen && outPos < usize) {
                        val c = ring[pos]
                        out[outPos++] = c
                        ring[ringPos] = c
                        ringPos = (ringPos + 1) and RING_MASK
                        pos = (pos + 1) and RING_MASK
                        i++
                    }
                }
            }
        }
        return out
    }
}
