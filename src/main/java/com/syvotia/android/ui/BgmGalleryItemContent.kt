package com.syvotia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syvotia.android.audio.AudioEngine
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.BgmTrackEntry

/** Item content of the BGM gallery list: one [TrackItem] row per entry, played on tap. */
class BgmGalleryItemContent(
    private val items: List<BgmTrackEntry>,
    private val showAll: Boolean,
    private val system: SystemData,
    private val assets: Wa2Assets,
    private val currentSlotState: MutableIntState,
    private val isPlayingState: MutableState<Boolean>,
    private val isPausedState: MutableState<Boolean>,
    private val audio: AudioEngine,
    private val introLoopSlotsState: MutableState<Set<Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass an index taken from this same list.
        val entry = items[index]
        // The tap action is rebuilt only when the entry or what playing it reads changes.
        val onPlay = remember(entry, showAll, system, assets, audio) {
            BgmGalleryContentPlayTrackAction(entry, showAll, system, assets, audio, currentSlotState, isPlayingState, isPausedState)
        }
        TrackItem(index, items, showAll, system, assets, currentSlotState.intValue, isPlayingState.value, introLoopSlotsState, onPlay)
    }
}
