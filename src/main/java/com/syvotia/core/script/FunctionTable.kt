package com.syvotia.core.script

import com.syvotia.core.archive.Cp932
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parser for the function definition table. The first int32 is the id of the first
 * entry; entries follow at a 100-byte stride, and after each entry the parser
 * re-anchors by scanning for the next plausible name (a letter or `_` preceded by
 * NUL or comma, with `argc <= 16` and `ret_type in {3,4}`).
 *
 * Layout per entry:
 * ```
 * char[32]   name
 * uint8      argc
 * uint8      has_defaults
 * int32      ret_type      (offset 36)
 * uint8[]    argtype       (offset 40)
 * int32[]    defaults      (offset 56)  signed 32-bit LE; -2147483648 = none; float bits for type 4
 * ```
 */
object FunctionTable {
    private const val NO_DEFAULT = Int.MIN_VALUE

    fun parse(data: ByteArray): List<FuncSpec> {
        val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        var id = bb.getInt(0)
        val entries = ArrayList<FuncSpec>()
        var pos = 4
        while (pos + 56 <= data.size) {
            // Name: NUL-terminated within 32 bytes.
            var nl = pos + 32
            for (p in pos until pos + 32) {
                // Without a NUL, the full 32 bytes form the name.
                if (data[p] == 0.toByte()) { nl = p; break }
            }
            val name = Cp932.decode(data, pos, nl - pos)
            val argc = data[pos + 32].toInt() and 0xFF
            val hasDef = data[pos + 33].toInt() != 0
            val retType = bb.getInt(pos + 36)
            val types = IntArray(argc)
            for (i in 0 until argc) types[i] = data[pos + 40 + i].toInt() and 0xFF

            val defaults = ArrayList<Value?>()
            val defStart = pos + 56
            for (i in 0 until argc) {
                val off = defStart + i * 4
                // Absent defaults and slots running past the data end both become null rather than
                // throwing.
                if (!hasDef || off + 4 > data.size) { defaults.add(null); continue }
                val v = bb.getInt(off)
                defaults.add(
                    when {
                        v == NO_DEFAULT -> null
                        // Float-typed args store their default as raw IEEE bits.
                        types[i] == 4 -> Value.F(Float.fromBits(v))
                        else -> Value.I(v)
                    },
                )
            }
            entries.add(FuncSpec(id, name, argc, retType, types, defaults))
            // Ids run on from the header id regardless of how far the scan skipped; a header id of
            // 10 gives the third entry id 12.
            id++
            // Fixed stride to next record; the loop guard ends parsing at the data tail.
            pos += 100
            // If the next record is offset, scan forward.
            val next = findNext(data, bb, pos)
            // No plausible record start within 200 bytes ends parsing, so any later entries are
            // dropped.
            if (next == null) break
            pos = next
        }
        return entries
    }

    /** Locate the next plausible record start by scanning forward from [from]. */
    private fun findNext(data: ByteArray, bb: ByteBuffer, from: Int): Int? {
        var p = from
        // This bound keeps argc at p+32 and ret_type at p+36..39 inside the data.
        while (p + 40 <= data.size && p < from + 200) {
            val first = data[p].toInt() and 0xFF
            // p starts at 104 or more, so p-1 never goes below zero.
            val sep = data[p - 1].toInt() and 0xFF
            if ((first == '_'.code || first in 'A'.code..'Z'.code || first in 'a'.code..'z'.code) &&
                (sep == 0 || sep == ','.code)
            ) {
                val argc = data[p + 32].toInt() and 0xFF
                val retType = bb.getInt(p + 36)
                if (argc <= 16 && (retType == 3 || retType == 4)) return p
            }
            p++
        }
        return null
    }
}
