package com.syvotia.core.archive

import java.io.File

/**
 * A contiguous byte range inside a larger plain file, identified by [name].
 */
data class FileSlice(
    val file: File,
    val offset: Long,
    val length: Long,
    val name: String,
)
