package com.syvotia.core.gallery

import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import java.util.Locale

/**
 * One entry in the scene replay gallery.
 *
 * Each entry carries `gflagId`, the flag that marks the scene as viewed, so the
 * unlock state can be probed directly from `system.gflags[gflagId] != 0`.
 */
data class SceneReplayEntry(
    /** Display slot number. */
    val slotNumber: Int,
    /** Script label played for this scene. */
    val scriptName: String,
    /** gflag index — non-zero means the scene has been viewed before. */
    val gflagId: Int,
    /** CG id used to build the thumbnail and full CG file names. */
    val thumbCgId: Int,
    val category: ReplayCategory,
    /** Japanese heroine name. */
    val heroineJp: String,
    /** Simplified Chinese translation of [heroineJp]. */
    val heroineCn: String,
    /** Japanese scene title. */
    val titleJp: String,
    /** Chinese scene title. */
    val titleCn: String,
) {
    /** Bitmap filename for the thumbnail, lowercase 6-digit zero-padded. */
    val thumbFile: String get() = "tv%06d.tga".format(Locale.ROOT, thumbCgId)

    /** Bitmap filename for the full CG view, lowercase 6-digit zero-padded. */
    val cgFile: String get() = "v%06d.tga".format(Locale.ROOT, thumbCgId)

    /** True once the scene's gflag has been set to a non-zero value. */
    fun isUnlocked(system: SystemData): Boolean =
        gflagId in 0 until system.gflags.size && system.gflags[gflagId] != 0

    /** The thumbnail if it exists in `grp`, else the full CG, else null. */
    fun resolveThumbnail(assets: Wa2Assets): String? = when {
        // The thumbnail is tried first. For thumbCgId 1234 this checks "tv001234.tga" before
        // "v001234.tga" in the grp archive.
        assets.exists("grp", thumbFile) -> thumbFile
        // Falls back to the full CG when no thumbnail exists. Null means neither file is in grp,
        // so callers must handle a missing image.
        assets.exists("grp", cgFile) -> cgFile
        else -> null
    }
}
