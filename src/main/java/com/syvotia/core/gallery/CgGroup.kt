package com.syvotia.core.gallery

import com.syvotia.core.engine.SystemData

/**
 * One row in the CG grid: a stem with its variation images.
 *
 * @param id Stem string as parsed from the filename.
 * @param category Coarse tab bucket the stem belongs to.
 * @param variations Ordered list of file names; the first one is the default cover.
 * @param variationArchives Maps a variation file name to the archive it lives in.
 * @param record Record id for this stem, -1 if none.
 */
data class CgGroup(
    val id: String,
    val category: CgCategory,
    val variations: List<String>,
    val variationArchives: Map<String, String> = emptyMap(),
    val record: Int = -1,
) {

    /** The id from its first digit on, or an empty string if it has no digit. */
    val stemDigits: String
        get() {
            // Skips only the leading non-digit characters, so "ev102" gives "102" and "a1b2" keeps
            // "1b2". An id with no digits gives an empty string, which fromStem maps to OTHER.
            var start = 0
            while (start < id.length && !id[start].isDigit()) start++
            return id.substring(start)
        }

    /** Default cover: the first variation. */
    val cover: String get() = variations.first()

    /** The first unlocked variation, or the default cover when none is unlocked or [showAll] is set. */
    fun coverFor(system: SystemData, showAll: Boolean = false): String =
        if (showAll) cover else variations.firstOrNull { CgGallery.isUnlocked(it, system) } ?: cover

    /** Whether any variation or the stem itself has been unlocked. */
    fun isUnlocked(system: SystemData): Boolean =
        variations.any { CgGallery.isUnlocked(it, system) } || CgGallery.isUnlocked(id, system)

    /** Count of unlocked variations. */
    fun unlockedCount(system: SystemData): Int =
        variations.count { CgGallery.isUnlocked(it, system) }
}
