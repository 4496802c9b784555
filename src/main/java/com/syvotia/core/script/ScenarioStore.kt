package com.syvotia.core.script

import com.syvotia.core.archive.Cp932
import com.syvotia.core.archive.KcapArchive
import com.syvotia.core.archive.Wa2Assets
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * Read access to everything the editor browses: the two per-language `.kcap` scenario
 * archives, the function catalogue, globalvars, and the flag names, surfaced lazily and
 * cached. Source is always a [com.syvotia.core.archive.Wa2Assets]; nothing here knows
 * about the file system.
 */
class ScenarioStore(private val assets: Wa2Assets) {

    /**
     * Archives that are absent are dropped; list order is lookup order.
     */
    private val jpArchives = listOfNotNull(assets.kcap("script"), assets.kcap("script", true))
    private val cnArchives = listOfNotNull(assets.kcap("ck-gal"), assets.kcap("ck-gal", true))
    private val cache = ConcurrentHashMap<String, Scene>()

    val hasJp get() = jpArchives.isNotEmpty()
    val hasCn get() = cnArchives.isNotEmpty()

    /**
     * The first archive holding the name wins.
     */
    private fun readFirst(archives: List<KcapArchive>, name: String): ByteArray? =
        archives.firstNotNullOfOrNull { a -> a.find(name)?.let { a.read(it) } }

    /** JP archives first, then CN. */
    private fun readAny(name: String): ByteArray? = readFirst(jpArchives, name) ?: readFirst(cnArchives, name)

    /** scene names = names with both a `.txt` and a `.bnr` in one archive, across both languages; digit-led names first, then by name. */
    val sceneNames: List<String> by lazy {
        val names = LinkedHashSet<String>()
        for (a in jpArchives + cnArchives) {
            val files = a.files.map { it.name }
            // Extensions match in any case, but base names must match exactly.
            val bnrs = files.filter { it.lowercase().endsWith(".bnr") }.map { it.dropLast(4) }.toSet()
            for (txt in files.filter { it.lowercase().endsWith(".txt") }.map { it.dropLast(4) })
                if (txt in bnrs) names += txt
        }
        // false sorts before true, so names starting with a digit come first.
        names.sortedWith(compareBy({ it.firstOrNull()?.isDigit() != true }, { it }))
    }

    /** parse + wrap a scene (decode once, cached); null = no storage for the name. */
    fun scene(name: String): Scene? {
        // Keys are lowercased, so names differing only in case share one entry.
        cache[name.lowercase()]?.let { return it }
        val bnr = readAny("$name.bnr") ?: return null
        // jp falls back to CN text and then to an empty stream, so it is never null; cn comes only
        // from CN archives.
        val scene = Scene(
            name = name,
            program = LscrProgram.parse(name, bnr),
            jp = TokenStream.split(readFirst(jpArchives, "$name.txt") ?: readFirst(cnArchives, "$name.txt") ?: ByteArray(0)),
            cn = readFirst(cnArchives, "$name.txt")?.let { TokenStream.split(it) },
        )
        cache[name.lowercase()] = scene
        return scene
    }

    /** function id -> spec from LFScriptFunc.fnc and LFScriptFuncEx.fnc, or empty. */
    val functions: Map<Int, FuncSpec> by lazy {
        val map = HashMap<Int, FuncSpec>()
        for (f in listOf("LFScriptFunc.fnc", "LFScriptFuncEx.fnc"))
            // The Ex file is read second, so its specs replace same-id entries.
            readAny(f)?.let { for (spec in FunctionTable.parse(it)) map[spec.id] = spec }
        map
    }

    /** Global.vrb entries (`id,name,value` per line), or empty. */
    val globalVars: List<GlobalVar> by lazy {
        readAny("Global.vrb")?.let { bytes ->
            Cp932.decode(bytes).lines().mapNotNull { line ->
                val parts = line.trim().split(',')
                // Lines with fewer than three fields are skipped; unparsable numbers become 0.
                if (parts.size < 3) null
                else GlobalVar(parts[0].toIntOrNull() ?: 0, parts[1], parts[2].trim().toIntOrNull() ?: 0)
            }
        } ?: emptyList()
    }

    /** flag names from GFLAG.dat (count, then 260-byte records), or empty. */
    val gflagNames: List<String> by lazy {
        val bytes = readAny("GFLAG.dat") ?: return@lazy emptyList<String>()
        val n = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(0); val names = ArrayList<String>()
        for (i in 0 until n) {
            // Records start at byte 8, 260 bytes each; record 2 starts at 528.
            val base = 8 + i * 260
            // A truncated last record ends the list instead of reading past the data.
            if (base + 256 > bytes.size) break
            // A name ends at its first NUL, or after 256 bytes if there is none.
            val end = (base until base + 256).firstOrNull { bytes[it] == 0.toByte() } ?: (base + 256)
            names.add(Cp932.decode(bytes, base, end - base))
        }
        names
    }
}
