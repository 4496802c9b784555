package com.syvotia.core.archive

import java.nio.charset.Charset

/** Shared Windows Shift-JIS (code page 932) decoder for the archive listing, so
 *  Japanese filenames decode correctly everywhere instead of mojibake. */
object Cp932 {
    val charset: Charset = runCatching { Charset.forName("windows-31j") }
        .getOrElse { Charset.forName("Shift_JIS") }

    fun decode(bytes: ByteArray, off: Int = 0, len: Int = bytes.size - off): String =
        String(bytes, off, len, charset)
}
