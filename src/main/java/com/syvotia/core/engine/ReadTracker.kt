/*
 * Keeps read lines per scene, with the scene name lowercased so "BNCH01" and "bnch01" share one
 * BitSet, and the line number used as the bit index. Negative line numbers are ignored on write
 * and read back as unread. export and import round-trip the sets as Base64 strings.
 */
package com.syvotia.core.engine

import java.util.Base64
import java.util.BitSet

/**
 * 已读追踪：按 (scene, lineNo) 记录已读行。
 *
 * 存储为每个 scene 一个 [BitSet]，按 lineNo 置位；提供 [export]/[import] 以便持久化。
 */
class ReadTracker {
    private val sets = HashMap<String, BitSet>()

    fun isRead(scene: String, line: Int): Boolean {
        if (line < 0) return false
        // An unknown scene yields null, and comparing with true turns that into false.
        return sets[scene.lowercase()]?.get(line) == true
    }

    fun markRead(scene: String, line: Int) {
        if (line < 0) return
        val s = sets.getOrPut(scene.lowercase()) { BitSet() }
        s.set(line)
    }

    /** 场景已读行数。 */
    fun readCount(scene: String): Int = sets[scene.lowercase()]?.cardinality() ?: 0

    /** 全局已读总行数。 */
    fun totalRead(): Int = sets.values.sumOf { it.cardinality() }

    /** 导出为 scene → base64 字节串（BitSet.toByteArray 的小端字节）。 */
    fun export(): Map<String, String> =
        sets.mapValues { Base64.getEncoder().encodeToString(it.value.toByteArray()) }

    /** 从导出形式恢复（覆盖现有）。 */
    fun `import`(data: Map<String, String>) {
        sets.clear()
        for ((scene, b64) in data) {
            // Keys that differ only in case collapse to one entry, and the last one wins. Invalid
            // Base64 throws after the clear, which leaves the tracker partly filled.
            sets[scene.lowercase()] = BitSet.valueOf(Base64.getDecoder().decode(b64))
        }
    }
}
