package com.syvotia.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syvotia.android.audio.AudioEngine
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.BgmTrackEntry

/**
 * Tap handler for the track list. It holds the screen's state holders so each tap forwards the
 * current tracks, showAll flag and playback state to onBgmTrackListClick.
 */
public final class BgmGalleryTrackListAction(
    private val tracks: List<BgmTrackEntry>,
    private val showAll: Boolean,
    private val system: SystemData,
    private val currentSlot: MutableIntState,
    private val assets: Wa2Assets,
    private val audio: AudioEngine,
    private val isPlaying: MutableState<Boolean>,
    private val isPaused: MutableState<Boolean>,
) : Function0<Unit> {
    public override fun invoke() {
        return onBgmTrackListClick(
            tracks,
            showAll,
            system,
            currentSlot,
            assets,
            audio,
            isPlaying,
            isPaused,
        )
    }
}
