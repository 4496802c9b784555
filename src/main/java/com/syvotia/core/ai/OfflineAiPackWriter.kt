/*
 * Writes pack entries and token references into one binary pack file. Entries are sorted into a
 * hash axis, encoded and cut into fixed-size blocks that are deflated separately. Tokens are
 * grouped by uppercased scene into parallel token and entry arrays. These arrays, the hash axis
 * and a block offset table form an index that is deflated as a whole. Magic, version, meta, index
 * lengths, index and blocks go to a temp file, which then replaces the target.
 */
package com.syvotia.core.ai

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile

/**
 * 离线数据包写入器。单二进制包 WA2AIPK1：
 *
 *   `"WA2AIPK1"(8) | u32 version(1) | u32 metaLen | meta.json | u32 indexRawLen | u32 indexCompLen | deflated index | blocks…`
 *
 * - **索引区（整块 deflate）**：各场景的 token→句 CSR 映射 + 排序句哈希轴 + 块表
 * - **内容区**：条目按 64 条/块切块，每块「varint 条数 + varint 字长表 + 打包句字节」整块 deflate
 *
 * meta 用 [aiJson] 编码为 utf8 写入。
 */
object OfflineAiPackWriter {

    /** 先写到同目录下的 .tmp 文件，写完后替换目标文件 */
    fun write(
        file: File,
        meta: AiPackMeta,
        entries: List<PackEntry>,
        tokens: List<TokenRef>,
    ) {
        // 句哈希轴：按句哈希排序，不允许重复
        val axis = entries.indices.map { it to entries[it].sentenceHash }.sortedWith(compareBy({ it.second }, { it.first }))
        // Ties are ordered by entry index, so equal hashes end up adjacent and are rejected:
        // hashes [7,3,7] give axis [(1,3),(0,7),(2,7)] and fail naming entries 0 and 2.
        for (i in 1 until axis.size) require(axis[i].second != axis[i - 1].second) { "duplicate sentence hash between entries ${axis[i - 1].first} and ${axis[i].first}" }

        // 词汇→句 CSR：按场景（大写、有序）分组
        tokens.forEach { require(it.entry in entries.indices) { "token ${it.scene}/${it.token} → bad entry ${it.entry}" } }
        // Scenes differing only in case merge here, so their tokens can then clash in the
        // duplicate-token check below.
        val scenes = tokens.groupBy { it.scene.uppercase() }.toSortedMap()

        // 内容区：按块存（64 条/块，整块 deflate）
        val encodedEntries = entries.map { PackCodec.encode(it) }
        val blocks = mutableListOf<Pair<ByteArray, Int>>() // (deflated block, rawLen)
        for (start in entries.indices step OfflineAiPack.ENTRIES_PER_BLOCK) {
            // With 130 entries and a block size of 64, blocks start at 0, 64 and 128, and the last
            // one holds 2 entries.
            val blockEntries = encodedEntries.subList(start, minOf(entries.size, start + OfflineAiPack.ENTRIES_PER_BLOCK))
            val raw = ByteArrayOutputStream().also { out ->
                fun vi(v: Int) { var x = v; while ((x and 0x7F.inv()) != 0) { out.write((x and 0x7F) or 0x80); x = x ushr 7 }; out.write(x) }
                vi(blockEntries.size)
                blockEntries.forEach { vi(it.size) }
                blockEntries.forEach { out.write(it) }
            }.toByteArray()
            // The raw length is kept so the block table can give each block's inflated size.
            blocks += PackCodec.deflate(raw) to raw.size
        }

        val metaBytes = aiJson.encodeToString(AiPackMeta.serializer(), meta).toByteArray(Charsets.UTF_8)

        // 索引区（写完后整块 deflate：各场景词汇↔句映射 + 排序句哈希轴 + 块表）
        val header = ByteArrayOutputStream().also { out ->
            DataOutputStream(out).use { dos ->
                // 词汇↔句 CSR：token 升序 → 整句 entry 索引
                dos.writeInt(scenes.size)
                for ((scene, list) in scenes) {
                    val sorted = list.sortedBy { it.token }
                    for (i in 1 until sorted.size) require(sorted[i].token != sorted[i - 1].token) { "duplicate token $scene/${sorted[i].token}" }
                    dos.writeUTF(scene); dos.writeInt(sorted.size)
                    sorted.forEach { dos.writeInt(it.token) }
                    // Both arrays are in the same token order, so position i pairs a token with
                    // its entry index.
                    sorted.forEach { dos.writeInt(it.entry) }
                }
                // 句哈希轴
                dos.writeInt(axis.size); axis.forEach { dos.writeLong(it.second) }; axis.forEach { dos.writeInt(it.first) }
                // 块表：(offset, compLen, rawLen)，offset 为此前各块压缩后字节累加
                dos.writeInt(blocks.size); dos.writeInt(OfflineAiPack.ENTRIES_PER_BLOCK)
                var off = 0L
                // Offsets count from the first block byte, just after the deflated index: block
                // sizes 100 and 80 give offsets 0 and 100.
                for ((data, rawLen) in blocks) { dos.writeLong(off); dos.writeInt(data.size); dos.writeInt(rawLen); off += data.size }
            }
        }.toByteArray()
        val payload = PackCodec.deflate(header)

        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        RandomAccessFile(tmp, "rw").use { raf ->
            raf.setLength(0)
            raf.write(OfflineAiPack.MAGIC.toByteArray(Charsets.US_ASCII))
            raf.writeInt(OfflineAiPack.FORMAT_VERSION)
            raf.writeInt(metaBytes.size); raf.write(metaBytes)
            raf.writeInt(header.size); raf.writeInt(payload.size); raf.write(payload)
            blocks.forEach { raf.write(it.first) }
        }
        // The old file is removed first because File.renameTo onto an existing target is
        // platform-dependent; a failed rename throws and leaves the temp file in place.
        if (file.exists()) file.delete()
        check(tmp.renameTo(file)) { "rename ${tmp.name} → ${file.name} failed" }
    }

    /** entry = 该词所在句在 entries 中的下标 */
    data class TokenRef(val scene: String, val token: Int, val entry: Int)
}
