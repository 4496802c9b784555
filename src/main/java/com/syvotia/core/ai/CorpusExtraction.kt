package com.syvotia.core.ai

data class CorpusExtraction(
    val occurrences: List<CorpusOccurrence>,
    val audit: CorpusAudit,
) {
    /** Dedupe exact JP across the script. Context is taken from the most common CN, not the first hit. */
    fun units(): List<CorpusUnit> {
        // Insertion order keeps units in the order their JP first appears, so ids such as u00042
        // (i = 42) follow the script.
        val byJp = LinkedHashMap<String, MutableList<CorpusOccurrence>>()
        for (o in occurrences) byJp.getOrPut(o.jp) { mutableListOf() }.add(o)
        return byJp.entries.mapIndexed { i, (jp, occ) ->
            // Count occurrences per normalized CN key.
            val cnCounts = occ.groupingBy { OfflineAiPack.cnKey(it.cn ?: "") }.eachCount()
            // Tie-break: earliest occurrence wins.
            val winnerKey = cnCounts.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenBy { e -> occ.indexOfFirst { OfflineAiPack.cnKey(it.cn ?: "") == e.key } })
                .first().key
            // A match always exists because winnerKey was counted from these same occurrences. A
            // null CN gets the same key as an empty one.
            val first = occ.first { OfflineAiPack.cnKey(it.cn ?: "") == winnerKey }
            CorpusUnit(
                id = "u%05d".format(i),
                jp = jp,
                cn = first.cn,
                speakerJp = first.speakerJp,
                scriptRuby = first.scriptRuby,
                context = first.context,
                occurrences = occ.size,
                cnVariants = cnCounts.size,
                lexical = AiPackCorpus.isLexical(jp),
            )
        }
    }
}
