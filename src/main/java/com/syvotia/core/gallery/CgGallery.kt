package com.syvotia.core.gallery

import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import java.util.Locale

/**
 * The gallery directory.
 *
 * **Grouping** — from the bundled card table [CARD_TABLE_RESOURCE]: each row is one
 * gallery card with its record number, category and file stems. Groups are then
 * narrowed to the files actually present in this install.
 *
 * **Fallback** — when the table is missing or yields nothing, grouping falls back
 * to the file-stem convention ([fromStemFallback]).
 *
 * Lookups are by file name, e.g. "v000431.tga". Which archive source provides a file
 * (grp/, patch.pak, grp.pak or IC/grp.pak) is remembered for decoding.
 */
class CgGallery(
    /** Card groups present in this install, in gallery presentation order. */
    val groups: List<CgGroup>,
    /** File name → archive source id. */
    val variationArchives: Map<String, String>
) {

    /** Archive source id for a variation file ("grp", "patch.pak", "grp.pak", "IC/grp.pak"), or null. */
    fun archiveOf(variation: String): String? = variationArchives[normalizeVariationFile(variation)]

    fun groupsFor(category: CgCategory?): List<CgGroup> =
        if (category == null) groups else groups.filter { it.category == category }

    /** Group-level unlock predicate; delegates to [CgGroup.isUnlocked]. */
    fun isUnlocked(group: CgGroup, system: SystemData): Boolean = group.isUnlocked(system)

    /**
     * Card/file-level unlock predicate: a group id (without ".tga") naming a group
     * with several variations resolves to the group's unlock state; everything else
     * falls through to the file-level matching of [Companion.isUnlocked].
     */
    fun isUnlocked(name: String, system: SystemData): Boolean {
        val trimmed = name.trim()
        val group = groups.firstOrNull {
            // The id match uses the trimmed name, but the ".tga" check reads the raw name, so
            // "v00043.tga " with trailing space passes this test.
            it.id.equals(trimmed, ignoreCase = true) && !name.endsWith(".tga", ignoreCase = true)
        }
        // A matched group id takes the group path, whether a stem-fallback id such as "v00043" or
        // a card-table id, and a single-variation group still falls
        // through to file-level matching.
        if (group != null && group.variations.size > 1) {
            return group.isUnlocked(system)
        }
        return Companion.isUnlocked(name, system)
    }

    companion object {

        /** Bundled card table; when absent, grouping falls back to file stems. */
        const val CARD_TABLE_RESOURCE = "/wa2/cg_cards.tsv"

        private val CG_FILE_REGEX = Regex("^([vh])(\\d{6})\\.tga$", RegexOption.IGNORE_CASE)

        /**
         * Build the gallery by auto-detecting CG files across all archive sources,
         * then grouping into cards via the bundled [cardTableResource].
         *
         * Source priority (first match wins per file name): grp/, patch.pak, grp.pak,
         * IC/grp.pak.
         *
         * Groups are filtered to the files present in this install.
         */
        fun fromAssets(
            assets: Wa2Assets,
            cardTableResource: String? = CARD_TABLE_RESOURCE
        ): CgGallery {
            val all = scanArchiveSources(assets)

            val cards = cardTableResource?.let { loadCardTable(it) }.orEmpty()
            if (cards.isNotEmpty()) {
                val groups = ArrayList<CgGroup>(cards.size)
                val archives = LinkedHashMap<String, String>()
                for (card in cards) {
                    // Only "v" files are built from table stems, and "h" files never join a card.
                    // Table order is kept, and stems absent from this install are dropped.
                    val names = card.stems.map { "v%06d.tga".format(Locale.ROOT, it) }.filter { all.containsKey(it) }
                    if (names.isEmpty()) continue
                    val resolved = LinkedHashMap<String, String>(names.size)
                    for (n in names) {
                        val src = all.getValue(n)
                        resolved[n] = src
                        // Only files that land in some card are recorded, so archiveOf returns
                        // null for the rest.
                        archives[n] = src
                    }
                    // The id comes from the first table stem even when that file is absent.
                    val baseStem = card.stems.first()
                    groups += CgGroup(
                        "v%06d".format(Locale.ROOT, baseStem),
                        card.category,
                        names,
                        resolved,
                        card.record
                    )
                }
                // If no card matched any installed file, the stem convention is used instead.
                if (groups.isNotEmpty()) return CgGallery(groups, archives)
            }
            return fromStemFallback(all)
        }

        /**
         * Stem grouping: files sharing their prefix letter and first five digits form
         * one group; hidden files are left out. Used when the card table yields no groups.
         */
        internal fun fromStemFallback(allSources: Map<String, String>): CgGallery {
            // Hidden stems are removed only here; in the card-table path the table alone decides
            // membership.
            val files = allSources.filterKeys { it !in HIDDEN_FILES }

            // Group by stem; files in one group share the first five digits.
            val byStem = LinkedHashMap<String, MutableList<String>>()
            for (fileName in files.keys) {
                // The key must be at least six characters. Keys from scanArchiveSources always
                // are, e.g. "v000431.tga" → "v00043", so "v000431" and "v000432" share a group.
                val stem = fileName.substring(0, 6) // "v00043" / "h00012"
                byStem.getOrPut(stem) { ArrayList() }.add(fileName)
            }

            // Groups are ordered by their five digits, then "v" before "h". For example v00043,
            // h00043, v00044.
            val groups = byStem.entries
                .sortedWith(
                    compareBy<Map.Entry<String, MutableList<String>>> { it.key.substring(1, 6) }
                        .thenBy { if (it.key.startsWith('v')) 0 else 1 }
                        .thenBy { it.key }
                )
                .map { (stem, fileNames) ->
                    val sorted = fileNames.sorted()
                    val category = CgCategory.fromStem(stem.substring(1, 6))
                    val resolved = LinkedHashMap<String, String>(sorted.size)
                    for (n in sorted) resolved[n] = files.getValue(n)
                    CgGroup(
                        stem,
                        category,
                        sorted,
                        resolved
                    )
                }
            // The archive map covers every non-hidden file, so archiveOf resolves any scanned file
            // except hidden ones.
            return CgGallery(groups, files)
        }

        /**
         * Scan all archive sources for CG file names ("v"/"h" + six digits + ".tga"),
         * honoring source priority.
         */
        private fun scanArchiveSources(assets: Wa2Assets): LinkedHashMap<String, String> {
            val all = LinkedHashMap<String, String>()
            fun add(fileName: String, sourceId: String) {
                val match = CG_FILE_REGEX.matchEntire(fileName.trim()) ?: return
                // putIfAbsent keeps the first source seen, so scan order below sets priority. Keys
                // are normalized to a lower-case prefix, e.g. "V000431.TGA" → "v000431.tga".
                all.putIfAbsent(match.groupValues[1].lowercase(Locale.ROOT) + match.groupValues[2] + ".tga", sourceId)
            }

            assets.root.listFiles()?.firstOrNull { it.isDirectory && it.name.equals("grp", ignoreCase = true) }
                ?.listFiles()?.forEach { file ->
                    if (file.isFile) add(file.name, "grp")
                }
            assets.kcap("patch")?.files?.forEach { entry ->
                add(entry.name, "patch.pak")
            }
            assets.kcap("grp", false)?.files?.forEach { entry ->
                add(entry.name, "grp.pak")
            }
            assets.kcap("grp", true)?.files?.forEach { entry ->
                add(entry.name, "IC/grp.pak")
            }
            return all
        }

        private data class CardRow(val record: Int, val category: CgCategory, val stems: List<Int>)

        /** Parse the bundled card table ("record\tcategory\tstem,stem,...", '#' comments). */
        private fun loadCardTable(resourcePath: String): List<CardRow>? {
            /**
             * A missing resource yields null, which fromAssets treats as an empty table.
             */
            val stream = CgGallery::class.java.getResourceAsStream(resourcePath) ?: return null
            return stream.bufferedReader().useLines { lines ->
                lines.map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith('#') }
                    .mapNotNull { line ->
                        val parts = line.split('\t')
                        // Rows with fewer than three tab-separated fields, or a non-numeric
                        // record, are skipped.
                        if (parts.size < 3) return@mapNotNull null
                        val record = parts[0].trim().toIntOrNull() ?: return@mapNotNull null
                        val category = runCatching { CgCategory.valueOf(parts[1].trim().uppercase()) }
                            .getOrDefault(if (record < 36) CgCategory.IC else CgCategory.CC)
                        // Non-numeric and non-positive stems are dropped, and a row left with no
                        // stems is skipped.
                        val stems = parts[2].split(',').mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }
                        if (stems.isEmpty()) null else CardRow(record, category, stems)
                    }
                    .toList()
            }
        }

        /** Stems of variations left out of the stem-fallback grouping. */
        val HIDDEN_STEMS: Set<Int> = setOf(
            101301, 101401, 101501, 101601, 102301, 103201, 200301, 220300
        )

        /** [HIDDEN_STEMS] as file names. */
        val HIDDEN_FILES: Set<String> = HIDDEN_STEMS.map { "v%06d.tga".format(Locale.ROOT, it) }.toSet()

        private fun normalizeVariationFile(variation: String): String {
            val name = variation.trim().lowercase(Locale.ROOT)
            return if (name.endsWith(".tga")) name else "$name.tga"
        }

        private val DIGITS_6_REGEX = Regex("\\d{6}")
        private val DIGITS_5_REGEX = Regex("\\d{5}")

        /**
         * File-level unlock predicate against the system's CG flags (trimmed,
         * lower-cased, ".tga" stripped):
         * - a name with a 6-digit stem matches a flag equal to the stem with or without
         *   its v/h prefix, or a flag containing ':' and the stem's first five digits;
         * - any other name matches a flag equal to it or containing its first 5-digit
         *   run (the whole name when it has none).
         */
        fun isUnlocked(name: String, system: SystemData): Boolean {
            // With no flags set, nothing is unlocked.
            if (system.cgFlags.isEmpty()) return false
            val lower = name.trim().lowercase(Locale.ROOT).removeSuffix(".tga")
            if (lower.isEmpty()) return false
            val fileStem = DIGITS_6_REGEX.find(lower)?.value
            if (fileStem != null) {
                // Any name not starting with 'h' is treated as a "v" file.
                val prefix = if (lower.startsWith('h')) 'h' else 'v'
                val exactFile = "$prefix$fileStem"
                val cgStem = fileStem.substring(0, 5)
                return system.cgFlags.any { flag ->
                    val f = flag.trim().lowercase(Locale.ROOT).removeSuffix(".tga")
                    // A flag with ':' unlocks every variation sharing the five digits. For
                    // example, a flag containing ':' and "00043" unlocks both v000431 and v000432.
                    f == exactFile || f == fileStem || (':' in f && cgStem in f)
                }
            }
            // No 6-digit stem: match the full name or its 5-digit run.
            val needle = DIGITS_5_REGEX.find(lower)?.value ?: lower
            return system.cgFlags.any { flag ->
                val f = flag.trim().lowercase(Locale.ROOT).removeSuffix(".tga")
                f == lower || f.contains(needle)
            }
        }
    }
}
