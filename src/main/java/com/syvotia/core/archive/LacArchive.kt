package com.syvotia.core.archive

import java.io.Closeable
import java.io.File
import java.io.FileInputStream

/**
 * Reader for the LAC archive container.
 *
 * Layout (little-endian, in-place — the file is parsed directly, nothing is
 * written to disk):
 *  - magic: 4 bytes
 *  - header: uint32 entry count
 *  - directory: per entry 40 bytes: a 32-byte NUL-terminated name XORed with
 *    0xFF (CP932), uint32 size, uint32 offset
 *  - data: uncompressed, at the recorded offsets
 */
class LacArchive(val file: File) : Closeable {

    private val pf = PositionalFile(file)

    val entries: List<LacEntry>
    private val byName: Map<String, LacEntry>

    init {
        val head = pf.readLe(0, 8)
        val magic = ByteArray(4).also { head.get(it) }
        require(magic.contentEquals(MAGIC)) { "${file.name}: not a LAC archive" }
        val count = head.getInt()
        require(count in 0..1_000_000) { "${file.name}: bad entry count $count" }

        val dir = pf.readLe(8, count * ENTRY_SIZE)
        val nbuf = ByteArray(32)
        val tmp = ArrayList<LacEntry>(count)
        repeat(count) {
            dir.get(nbuf)
            // 32-byte name field, terminated by the first NUL (if any)
            var len = 0
            while (len < 32 && nbuf[len].toInt() != 0) len++
            val raw = ByteArray(len) { (nbuf[it].toInt() xor 0xFF).toByte() }
            val size = dir.getInt()
            val offset = dir.getInt().toLong() and 0xFFFF_FFFFL
            // names are CP932
            tmp.add(LacEntry(Cp932.decode(raw), offset, size))
        }
        entries = tmp
        byName = tmp.associateBy { it.name.lowercase() }
    }

    /** Case-insensitive lookup by recorded name. */
    fun find(name: String): LacEntry? = byName[name.lowercase()]

    fun contains(name: String): Boolean = find(name) != null

    /** Reads an entry's content. */
    fun read(entry: LacEntry): ByteArray = pf.read(entry.offset, entry.size)

    /** Convenience: reads by name, null if the archive lacks it. */
    fun read(name: String): ByteArray? = find(name)?.let { read(it) }

    override fun close() = pf.close()

    companion object {
        private val MAGIC = byteArrayOf(0x4C, 0x41, 0x43, 0x00) // "LAC\0"
        const val ENTRY_SIZE = 40

        /** True if [file] starts with the LAC magic. */
        fun isLac(file: File): Boolean = runCatching {
            FileInputStream(file).use { fis ->
                val m = ByteArray(4); fis.read(m); m.contentEquals(MAGIC)
            }
        }.getOrDefault(false)
    }
}
