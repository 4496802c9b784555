package com.syvotia.core.gallery

import com.syvotia.core.engine.SystemData
import java.util.Locale

/**
 * One unlockable BGM track in the music room.
 */
data class BgmTrackEntry(
    val slotNumber: Int,
    val bgmId: Int,
    val page: BgmPage,
    val titleJp: String,
    val creditsJp: String,
) {
    /**
     * Unlocked predicate. A BGM entry is unlocked when gflag (bgmId + 100) is set
     * or the id is recorded in the system's BGM flags. Track 21 also unlocks through
     * its alternate id 35, and track 34 through gflags 104 and 163 together.
     */
    fun isUnlocked(system: SystemData): Boolean {
        // Track 21 returns early: gflag 121 or 135, or bgm id 21 or 35, unlocks it.
        if (bgmId == 21) {
            return isUnlockedFlag(system.gflags, 121) ||
                isUnlockedFlag(system.gflags, 135) ||
                21 in system.bgmFlags ||
                35 in system.bgmFlags
        }
        if (bgmId == 34) {
            // Needs both gflags; with only one set, track 34 falls through to the general check
            // below.
            if (isUnlockedFlag(system.gflags, 104) && isUnlockedFlag(system.gflags, 163)) {
                return true
            }
        }
        return isUnlockedFlag(system.gflags, bgmId + 100) || bgmId in system.bgmFlags
    }

    /**
     * An index outside the array reads as locked rather than throwing.
     */
    private fun isUnlockedFlag(flags: IntArray, index: Int): Boolean =
        index in flags.indices && flags[index] != 0

    /** Track 21 is shown as its alternate id 35 once that one has been unlocked. */
    fun effectiveBgmId(system: SystemData): Int =
        if (bgmId == 21 && (system.gflags.getOrElse(135) { 0 } != 0 || 35 in system.bgmFlags)) 35 else bgmId

    /**
     * Pads to three digits, e.g. id 7 gives "BGM_007"; track 21 shows "BGM_035" once 35 is
     * unlocked.
     */
    fun badgeLabel(system: SystemData): String =
        String.format(Locale.ROOT, "BGM_%03d", effectiveBgmId(system))

    /** The title labelled with its slot, e.g. slot 7 gives "#07 boy meets girl and girl". */
    fun labeledTitle(): String =
        String.format(Locale.ROOT, "#%02d %s", slotNumber, titleJp)
}
