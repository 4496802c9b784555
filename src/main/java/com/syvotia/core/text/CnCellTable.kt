package com.syvotia.core.text

/**
 * CN font cell table: cell index -> Unicode text, parsed from a TSV of a cell and a hex
 * code point per line (blank lines and lines starting with "#" are skipped). The separate
 * cn_render_remap.tsv (cell -> atlas cell) is applied on [load] only; [parse] stays a pure
 * cell -> code point map.
 */
class CnCellTable(
    private val map: Map<Int, String>,
    // cell -> atlas cell override (no entry = identity)
    private val remap: Map<Int, Int> = emptyMap(),
) {
    val size: Int get() = map.size

    fun unicodeOf(cell: Int): String? = map[cell]

    /** The backing cell -> text map. */
    internal fun mapView(): Map<Int, String> = map

    /** Atlas cell that [cell] renders from: its remap entry, else the cell itself. */
    fun atlasCell(cell: Int): Int = remap[cell] ?: cell

    companion object {
        /** One shared instance, loaded lazily from the bundled resources. */
        val shared: CnCellTable by lazy { load() }

        fun parse(text: String): CnCellTable {
            val out = HashMap<Int, String>()
            for (line in text.lineSequence()) {
                if (line.isBlank() || line.startsWith("#")) continue
                val parts = line.split('\t')
                if (parts.size < 2) continue
                val cell = parts[0].trim().toIntOrNull() ?: continue
                val codePoint = parts[1].trim().removePrefix("U+").removePrefix("0x")
                    .toIntOrNull(16) ?: continue
                out[cell] = String(Character.toChars(codePoint)) // Int overload keeps non-BMP
            }
            return CnCellTable(out)
        }

        fun load(): CnCellTable {
            val tsv = resource("/wa2/cn_cells.tsv") ?: return CnCellTable(emptyMap())
            val remap = HashMap<Int, Int>()
            resource("/wa2/cn_render_remap.tsv")?.let { remapTsv ->
                for (line in remapTsv.lineSequence()) {
                    if (line.isBlank() || line.startsWith("#")) continue
                    val parts = line.split('\t')
                    val from = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: continue
                    val to = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: continue
                    remap[from] = to
                }
            }
            return CnCellTable(parse(tsv).mapView(), remap)
        }

        private fun resource(path: String): String? =
            CnCellTable::class.java.getResourceAsStream(path)?.use {
                it.readBytes().toString(Charsets.UTF_8)
            }
    }
}
