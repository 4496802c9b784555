package com.syvotia.core.archive

/**
 * One directory entry of a KCAP archive (44 bytes):
 * flags(4) + filename(24) + filetime(8) + offset(4) + size(4).
 */
data class KcapEntry(
    /** 0 = raw, 1 = compressed (LZSS), anything else = folder/special (not a file). */
    val flag: Int,
    /** Leaf filename. */
    val name: String,
    val fileTime: Long,
    val offset: Long,
    val size: Int,
) {
    val isFile: Boolean get() = flag == 0 || flag == 1
    val isCompressed: Boolean get() = flag == 1
}
