/*
 * Opens one pack file of precomputed sentence explanations and answers lookups from it without
 * loading the entry data into memory. open reads a header that holds JSON metadata. It then
 * inflates one index: a sorted token table per scene, a sorted table of 64-bit sentence hashes,
 * and a table of compressed data blocks. It checks bounds and sort order before building the pack.
 * A lookup resolves an entry number through entryIndexFor, maps it to a block and slot, inflates
 * and caches that block, and decodes the slot with PackCodec; after close, lookups return null.
 */
package com.syvotia.core.ai

import com.syvotia.core.archive.PositionalFile

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/** Local offline explanation pack (format v1): block-compressed entries with a sorted hash index. */
class OfflineAiPack private constructor(
    val file: File,
    private val pf: PositionalFile,
    val meta: AiPackMeta,
    private val sceneNames: Array<String>,
    private val sceneTokens: Array<IntArray>,
    private val sceneEntries: Array<IntArray>,
    private val hashes: LongArray,
    private val hashEntries: IntArray,
    private val entryHash: LongArray,
    private val blockOffset: LongArray,
    private val blockComp: IntArray,
    private val blockRaw: IntArray,
    private val entriesPerBlock: Int,
) : Closeable {

    /**
     * Inflated block bytes plus, for each slot, the start offset and byte length of its encoded
     * entry inside raw.
     */
    private class DecodedBlock(val raw: ByteArray, val offsets: IntArray, val lengths: IntArray)

    /**
     * Access-ordered map (third argument true), so removeEldestEntry drops the least recently used
     * block once more than BLOCK_CACHE blocks are held; every access is synchronized because even
     * a get reorders the map.
     */
    private val blockCache =
        object : LinkedHashMap<Int, DecodedBlock>(8, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, DecodedBlock>?) = size > BLOCK_CACHE
        }

    /**
     * Volatile so a close on one thread is seen by entryIndexFor and entry on other threads.
     */
    @Volatile private var closed = false

    /**
     * entryHash is sized to the hash count in open, one slot per entry.
     */
    val entryCount: Int get() = entryHash.size
    /**
     * Recomputed on every read by summing token counts over all scenes.
     */
    val occurrenceCount: Int get() = sceneTokens.sumOf { it.size }
    val isClosed: Boolean get() = closed

    /**
     * For example, a packVersion of 3 with model "m" gives "offline-pack:3/m"; isPackExplanation
     * recognises pack results by this prefix.
     */
    val modelLabel: String get() = MODEL_PREFIX + meta.packVersion + "/" + meta.model

    val stats: AiPackStats
        get() =
            AiPackStats(
                packVersion = meta.packVersion,
                sceneCount = sceneNames.size,
                occurrenceCount = occurrenceCount,
                entryCount = entryCount,
                fileBytes = pf.length,
                model = meta.model,
                createdAt = meta.createdAt,
            )

    val scenes: List<String> get() = sceneNames.toList()

    /**
     * The scene is upper-cased with Locale.ROOT before a binary search over sceneNames, and
     * sceneEntries[si] runs parallel to sceneTokens[si]; a null argument, an unknown scene or an
     * absent token gives -1.
     */
    private fun tokenEntry(scene: String?, token: Int?): Int {
        if (scene == null || token == null) return -1
        val si = sceneNames.binarySearch(scene.uppercase(Locale.ROOT))
        if (si < 0) return -1
        val toks = sceneTokens[si]
        val pos = toks.binarySearch(token)
        return if (pos >= 0) sceneEntries[si][pos] else -1
    }

    /**
     * hashes is strictly ascending (checked in open), so there is at most one match; hashEntries
     * runs parallel and gives its entry number.
     */
    private fun hashEntry(h: Long): Int {
        val i = hashes.binarySearch(h)
        return if (i >= 0) hashEntries[i] else -1
    }
    /**
     * Resolves the entry containing [sentence]. The scene+token index is used
     * only when the hash at that entry matches; otherwise the sentence hash
     * index is searched.
     */
    fun entryIndexFor(scene: String?, token: Int?, sentence: String): Int {
        // An empty sentence never resolves, even if its hash is in the index.
        if (closed || sentence.isEmpty()) return -1
        val h = hash64(sentence)
        val idx = tokenEntry(scene, token)
        // The token index only proposes a candidate; it is accepted when that entry's stored hash
        // equals the sentence hash, otherwise the hash index decides.
        if (idx >= 0 && entryHash[idx] == h) return idx
        return hashEntry(h)
    }

    /** Exact offline hit for [sentence]. Match by indexed scene+token, falling back to sentence hash. */
    fun contains(scene: String?, token: Int?, sentence: String): Boolean =
        entryIndexFor(scene, token, sentence) >= 0  // entryIndexFor already verifies hash == expected

    /**
     * Entries are grouped entriesPerBlock to a block: with 64 per block, index 130 is block 2,
     * slot 2. Returns null when closed, out of range, unreadable, or when decoding throws.
     */
    fun entry(index: Int): PackEntry? {
        if (closed || index !in entryHash.indices) return null
        val block = index / entriesPerBlock
        val d = block(block) ?: return null
        val slot = index - block * entriesPerBlock
        // A block can hold fewer entries than entriesPerBlock, so the slot is checked against the
        // count decoded from the block itself.
        if (slot !in d.offsets.indices) return null
        return runCatching { PackCodec.decode(d.raw, d.offsets[slot], d.lengths[slot]) }.getOrNull()
    }

    /**
     * A cache hit needs no I/O. On a miss the block is read and inflated outside the lock, so two
     * threads may decode the same block and the later put wins; any failure gives null and nothing
     * is cached.
     */
    private fun block(bi: Int): DecodedBlock? {
        synchronized(blockCache) { blockCache[bi] }?.let { return it }
        if (bi !in blockOffset.indices) return null
        val decoded =
            runCatching {
                val raw = PackCodec.inflate(pf.read(blockOffset[bi], blockComp[bi]), blockRaw[bi])
                var pos = 0
                // Varint with 7 data bits per byte, low group first, high bit meaning more bytes
                // follow: bytes 0x96 0x01 give 22 + (1 shl 7) = 150.
                fun vi(): Int {
                    var result = 0
                    var shift = 0
                    while (true) {
                        val b = raw[pos++].toInt(); result = result or ((b and 0x7f) shl shift)
                        if (b and 0x80 == 0) return result; shift += 7
                    }
                }
                // Block layout: entry count n, then n varint lengths, then the entries' bytes back
                // to back right after this header.
                val n = vi()
                val lengths = IntArray(n) { vi() }
                val offsets = IntArray(n)
                var cur = pos
                // Offsets are running sums: a header ending at 5 with lengths 10 and 7 gives
                // offsets 5 and 15, and cur ends at 22.
                for (i in 0 until n) { offsets[i] = cur; cur += lengths[i] }
                // Lengths that run past the inflated data reject the block; runCatching turns this
                // into a null result.
                if (cur > raw.size) throw IllegalArgumentException("block $bi overflows")
                DecodedBlock(raw, offsets, lengths)
            }.getOrNull()
                ?: return null
        synchronized(blockCache) { blockCache[bi] = decoded }
        return decoded
    }

    @Throws(NoSuchAlgorithmException::class)
    fun lookup(scene: String?, token: Int?, req: ExplainRequest): SentenceExplanation? {
        val index = entryIndexFor(scene, token, req.sentence)
        if (index < 0) return null
        val entry = entry(index) ?: return null
        return entry.toExplanation(req, idFor(req), modelLabel, meta.promptVersion, meta.createdAt)
    }

    fun idFor(req: ExplainRequest): String = ExplainCache.key(req, modelLabel)

    /**
     * Lazily inflates each block in file order, bypassing the cache and the varint header parsing;
     * errors from reading or inflating are not caught here.
     */
    fun rawBlocks(): Sequence<ByteArray> =
        sequence {
            for (i in blockOffset.indices) {
                yield(PackCodec.inflate(pf.read(blockOffset[i], blockComp[i]), blockRaw[i]))
            }
        }

    /**
     * Repeated calls do nothing, and a failure while closing the file is ignored.
     */
    override fun close() {
        if (closed) return
        closed = true
        synchronized(blockCache) { blockCache.clear() }
        runCatching { pf.close() }
    }

    companion object {
        const val MODEL_PREFIX = "offline-pack:"
        const val FORMAT_VERSION = 1
        const val MAGIC = "WA2AIPK1"
        const val FILE_NAME = "wa2-ai-pack-v1.wa2ai"

        const val ENTRIES_PER_BLOCK = 64
        const val BLOCK_CACHE = 4

        /**
         * The first 8 bytes of the SHA-256 digest of the UTF-8 text, read big-endian, are the keys
         * stored in the hash index.
         */
        fun hash64(s: String): Long =
            ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))).order(
                java.nio.ByteOrder.BIG_ENDIAN,
            ).getLong(0)

        /** 32-bit hash of [s] from the first SHA-256 bytes; never zero. */
        @Throws(NoSuchAlgorithmException::class)
        fun hash32(s: String): Int {
            val h =
                ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))).order(
                    java.nio.ByteOrder.BIG_ENDIAN,
                ).getInt(0)
            return if (h == 0) 1 else h
        }

        /** 32-bit hash of the whitespace-stripped note text (see [cnKey]). */
        @Throws(NoSuchAlgorithmException::class)
        fun noteScopeHash(cn: String): Int = hash32(cnKey(cn))

        /**
         * Drops every character where isWhitespace is true plus the ideographic space literal, so
         * notes that differ only in spacing hash alike.
         */
        fun cnKey(cn: String): String =
            cn.filterNot { it.isWhitespace() || it == '　' }

        fun isPackExplanation(expl: SentenceExplanation?): Boolean = expl?.model?.startsWith(MODEL_PREFIX) == true

        /**
         * Reads only the header; use closes the file even when parsing throws.
         */
        fun readMeta(file: File): AiPackMeta = PositionalFile(file).use { readHeader(it).first }

        /**
         * Header layout: 8 ASCII magic bytes, a big-endian format version, a big-endian metadata
         * length, then that many bytes of UTF-8 JSON. Returns the metadata and the offset just
         * after it, where the index starts.
         */
        private fun readHeader(pf: PositionalFile): Pair<AiPackMeta, Long> {
            require(pf.length >= 24) { "文件过小，不是离线解读包 File too small" }
            val head = pf.read(0, 16)
            require(String(head, 0, 8, Charsets.US_ASCII) == MAGIC) { "不是 WA2 离线解读包 Bad magic" }
            val bb = ByteBuffer.wrap(head).order(java.nio.ByteOrder.BIG_ENDIAN)
            val version = bb.getInt(8)
            require(version == FORMAT_VERSION) { "不支持的离线包格式版本 $version" }
            val metaLen = bb.getInt(12)
            // For example, a metaLen of 200 needs a file of at least 216 bytes.
            require(metaLen in 2..1_048_576 && 16L + metaLen <= pf.length) { "离线包头损坏 Bad meta length" }
            val meta = aiJson.decodeFromString(AiPackMeta.serializer(), String(pf.read(16, metaLen), Charsets.UTF_8))
            return meta to (16L + metaLen)
        }

        /** Open and bounds/sort validate all random-lookup indexes. Only the small indexes are decoded. */
        fun open(file: File): OfflineAiPack {
            val pf = PositionalFile(file)
            try {
                val (meta, indexPos) = readHeader(pf)
                // Index header: inflated length then compressed length, both big-endian ints,
                // followed by the compressed bytes.
                val idxHead = ByteBuffer.wrap(pf.read(indexPos, 8)).order(java.nio.ByteOrder.BIG_ENDIAN)
                val rawLen = idxHead.getInt(0); val compLen = idxHead.getInt(4)
                require(rawLen in 4..(256 shl 20) && compLen in 1..(256 shl 20) && indexPos + 8 + compLen <= pf.length) { "离线包索引损坏 Bad index" }
                val raw = PackCodec.inflate(pf.read(indexPos + 8, compLen), rawLen)
                // DataInputStream reads big-endian ints and longs and length-prefixed modified
                // UTF-8 strings.
                val dis = DataInputStream(ByteArrayInputStream(raw))

                val nScenes = dis.readInt(); require(nScenes in 0..100_000) { "bad scene count" }
                // Per scene: name, token count n, n tokens, then n entry numbers in the same
                // order.
                val sceneNames = Array(nScenes) { "" }; val sceneTokens = Array(nScenes) { IntArray(0) }; val sceneEntries = Array(nScenes) { IntArray(0) }
                for (i in 0 until nScenes) {
                    sceneNames[i] = dis.readUTF(); val n = dis.readInt(); require(n in 0..10_000_000) { "bad token count" }
                    val toks = IntArray(n); for (j in 0 until n) toks[j] = dis.readInt(); sceneTokens[i] = toks
                    val ents = IntArray(n); for (j in 0 until n) ents[j] = dis.readInt(); sceneEntries[i] = ents
                }

                val nHashes = dis.readInt(); require(nHashes in 0..10_000_000) { "bad hash count" }
                val hashes = LongArray(nHashes); for (i in 0 until nHashes) hashes[i] = dis.readLong()
                val hashEntries = IntArray(nHashes); for (i in 0 until nHashes) hashEntries[i] = dis.readInt()

                val blockCount = dis.readInt(); val entriesPerBlock = dis.readInt()
                require(blockCount in 0..1_000_000 && entriesPerBlock in 1..4096) { "bad block table" }
                // Block offsets in the index count from the first byte after the compressed index
                // and are made absolute here.
                val dataBase = indexPos + 8 + compLen
                val blockOffset = LongArray(blockCount); val blockComp = IntArray(blockCount); val blockRaw = IntArray(blockCount)
                for (i in 0 until blockCount) {
                    blockOffset[i] = dataBase + dis.readLong(); blockComp[i] = dis.readInt(); blockRaw[i] = dis.readInt()
                    require(blockOffset[i] >= 0 && blockComp[i] >= 0 && blockOffset[i] + blockComp[i] <= pf.length) { "离线包数据块越界 Block $i out of file" }
                }
                // Every entry must fit in some block: with 64 per block and 3 blocks, up to 192
                // entries.
                require(nHashes.toLong() <= blockCount.toLong() * entriesPerBlock) { "entry count exceeds blocks" }

                // Inverts the hash index so entryHash[e] is entry e's hash, which entryIndexFor
                // uses to verify token candidates.
                val entryHash = LongArray(nHashes)
                for (i in 0 until nHashes) {
                    val e = hashEntries[i]; require(e in 0 until nHashes) { "bad hash entry" }
                    // Strict ascent rules out duplicate hashes as well as disorder, which
                    // binarySearch relies on.
                    if (i > 0) require(hashes[i] > hashes[i - 1]) { "hash index not sorted" }
                    entryHash[e] = hashes[i]
                }
                // Uses String.compareTo, the same ordering binarySearch applies in tokenEntry.
                for (s in 1 until nScenes) require(sceneNames[s] > sceneNames[s - 1]) { "scene index not sorted" }
                for (s in 0 until nScenes) {
                    val toks = sceneTokens[s]; for (j in 1 until toks.size) require(toks[j] > toks[j - 1]) { "token index not sorted" }
                    for (e in sceneEntries[s]) require(e in 0 until nHashes) { "bad token entry" }
                }

                return OfflineAiPack(file, pf, meta, sceneNames, sceneTokens, sceneEntries, hashes, hashEntries, entryHash, blockOffset, blockComp, blockRaw, entriesPerBlock)
            } catch (t: Throwable) {
                runCatching { pf.close() }
                throw t
            }
        }
    }
}
