package com.syvotia.core.archive

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * Reader for the KCAP archive container (`.dat` files).
 *
 * Archive layout (little-endian):
 *  - header (16 bytes): magic "KCAP"(4), unknown(4), unknown(4), entrycount(4)
 *  - directory: `entrycount` entries of 44 bytes each (see [KcapEntry])
 *  - data blobs at each entry's offset
 *
 * Compressed entries (flag==1) start with a u32 signature and a u32 uncompressed
 * size, followed by LZSS data decoded with [OkumuraLzss].
 *
 * [read]/[find] let callers fetch any named file out of the opened `.dat`.
 */
class KcapArchive(val file: File) : Closeable {

    private val pf = PositionalFile(file)

    /** All entries including folders; see [files] for files only. */
    val entries: List<KcapEntry>
    private val byName: Map<String, KcapEntry>

    init {
        val header = pf.readLe(0, 16)
        val magicBytes = ByteArray(4).also { header.get(it) }
        val magic = String(magicBytes, Charsets.ISO_8859_1)
        require(magic == "KCAP") { "${file.name}: not a KCAP archive" }
        header.getInt() // unknown
        header.getInt() // unknown
        val count = header.getInt()
        require(count in 0..1_000_000) { "${file.name}: bad entry count $count" }

        val dir = pf.readLe(16, count * ENTRY_SIZE)
        val list = ArrayList<KcapEntry>(count)
        val nameBuf = ByteArray(24)
        repeat(count) {
            val flag = dir.getInt()
            dir.get(nameBuf)
            val nameLen = nameBuf.indexOf(0).let { if (it < 0) 24 else it }
            val name = Cp932.decode(nameBuf, 0, nameLen) // game filenames are CP932
            val fileTime = dir.getLong()
            val offset = dir.getInt().toLong() and 0xFFFF_FFFFL
            val size = dir.getInt()
            list.add(KcapEntry(flag, name, fileTime, offset, size))
        }
        entries = list
        byName = list.filter { it.isFile }.associateBy { it.name.lowercase() }
    }

    /** File entries only (folders removed). */
    val files: List<KcapEntry> get() = entries.filter { it.isFile }

    /** Case-insensitive lookup by leaf filename. */
    fun find(name: String): KcapEntry? = byName[name.lowercase()]

    fun contains(name: String): Boolean = find(name) != null

    /**
     * Reads an entry's content. Compressed entries are fully decoded into a buffer
     * of the stored uncompressed size.
     */
    fun read(entry: KcapEntry): ByteArray {
        val raw = pf.read(entry.offset, entry.size)
        if (!entry.isCompressed) return raw
        require(raw.size >= 8) { "${entry.name}: truncated LZSS header" }
        val header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        header.getInt() // signature
        val usize = header.getInt()
        require(usize in 0..0x1000_0000) { "${entry.name}: bad usize $usize" }
        return OkumuraLzss.decompress(raw, 8, raw.size - 8, usize)
    }

    /**
     * Decodes only the FIRST [len] bytes of an entry, so a caller that needs just a
     * prefix does not have to decompress the whole file. Raw (flag 0) entries just
     * read the first [len] bytes.
     */
    fun readHead(entry: KcapEntry, len: Int): ByteArray {
        if (!entry.isCompressed) return pf.read(entry.offset, min(len, entry.size))
        // Read only a prefix of the compressed data (2x + headroom) instead of
        // materializing the whole entry.
        val want = min(entry.size, len * 2 + 72)
        val raw = pf.read(entry.offset, want)
        val usize = ByteBuffer.wrap(raw, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()
        return OkumuraLzss.decompress(raw, 8, raw.size - 8, min(len, usize))
    }

    /** Convenience: reads by filename, null if absent. */
    fun read(name: String): ByteArray? = find(name)?.let { read(it) }

    override fun close() = pf.close()

    companion object {
        const val ENTRY_SIZE = 44

        /** True if [file] starts with the KCAP magic. */
        fun isKcap(file: File): Boolean = runCatching {
            FileInputStream(file).use { fis ->
                val magic = ByteArray(4); fis.read(magic)
                magic.contentEquals("KCAP".toByteArray(Charsets.UTF_8))
            }
        }.getOrDefault(false)
    }
}
