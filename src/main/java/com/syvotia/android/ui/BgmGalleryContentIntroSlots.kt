/*
 * A suspending function that passes each BgmGallery track, with the held assets and system data,
 * to resolvePlayEvent. It keeps the entries whose resolved event has a non-null intro and returns
 * their slot numbers as a set.
 */
package com.syvotia.android.ui

import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.BgmGallery
import com.syvotia.core.gallery.BgmTrackEntry
import kotlinx.coroutines.CoroutineScope

// Collects the slot numbers of all tracks that resolve to a separate intro part.
internal class BgmGalleryContentIntroSlots(
    private val assets: Wa2Assets,
    private val system: SystemData,
) : suspend (CoroutineScope) -> HashSet<Int> {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): HashSet<Int> {
        val tracks = BgmGallery.tracks
        val list = ArrayList<BgmTrackEntry>()
        for (entry in tracks) {
            // A null play event counts as having no intro, so tracks that do not resolve are left
            // out.
            if (BgmGallery.resolvePlayEvent(
                    assets,
                    entry,
                    system,
                )?.intro != null
            ) {
                list.add(entry)
            }
        }
        val withIntro: List<BgmTrackEntry> = list
        // Tracks that share a slot number collapse into one set element.
        val destination = HashSet<Int>()
        for (item in withIntro) {
            destination.add(item.slotNumber)
        }
        return destination
    }
}
