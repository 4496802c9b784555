package com.syvotia.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syvotia.android.audio.AudioEngine
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.BgmGallery
import com.syvotia.core.gallery.BgmTrackEntry

/**
 * Play/pause handler for the track list. It holds the screen's state holders so each tap hands
 * the current list ([tracks]), showAll flag and playback state to [togglePlayPause], which finds
 * the selection in the full [BgmGallery.tracks].
 */
class BgmGalleryTrackListAction(
    private val tracks: List<BgmTrackEntry>,
    private val showAll: Boolean,
    private val system: SystemData,
    private val currentSlot: MutableIntState,
    private val assets: Wa2Assets,
    private val audio: AudioEngine,
    private val isPlaying: MutableState<Boolean>,
    private val isPaused: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        togglePlayPause(
            BgmGallery.tracks,
            tracks,
            audio,
            currentSlot.intValue,
            { currentSlot.intValue = it },
            showAll,
            system,
            assets,
            isPlaying.value,
            { isPlaying.value = it },
            isPaused.value,
            { isPaused.value = it },
        )
    }
}
