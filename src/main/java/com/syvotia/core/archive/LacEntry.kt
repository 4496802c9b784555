package com.syvotia.core.archive

/**
 * One entry of a LAC archive: a 32-byte XOR-obfuscated filename (key 0xFF),
 * a 32-bit size and a 32-bit offset. Plain uncompressed content.
 */
data class LacEntry(
    val name: String,
    val offset: Long,
    val size: Int,
)
