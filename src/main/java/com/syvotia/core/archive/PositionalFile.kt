/*
 * Reads byte ranges at absolute offsets from a read-only file, and readLe wraps the same bytes as
 * a little-endian buffer.
 */
package com.syvotia.core.archive

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/** A thread-safe positional reader. */
class PositionalFile(val file: File) : Closeable {
    private val raf = RandomAccessFile(file, "r")
    val channel: FileChannel = raf.channel

    /**
     * Read once at construction, so later changes to the file's size are not seen.
     */
    val length: Long = raf.length()

    fun read(offset: Long, length: Int): ByteArray {
        val buf = ByteBuffer.wrap(ByteArray(length))
        var pos = offset
        while (buf.hasRemaining()) {
            val n = channel.read(buf, pos)
            // Stops at end of file, so a range past the end comes back padded with zero bytes
            // instead of failing.
            if (n <= 0) break
            pos += n
        }
        return buf.array()
    }

    fun readLe(offset: Long, length: Int): ByteBuffer =
        ByteBuffer.wrap(read(offset, length)).order(ByteOrder.LITTLE_ENDIAN)

    override fun close() {
        raf.close()
    }
}
