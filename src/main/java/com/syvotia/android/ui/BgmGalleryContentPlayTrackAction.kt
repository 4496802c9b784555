/*
 * A click callback that plays one fixed track entry through playTrack, passing it the held showAll
 * flag, system data, assets and audio engine.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syvotia.android.audio.AudioEngine
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.BgmTrackEntry

internal class BgmGalleryContentPlayTrackAction(
    private val entry: BgmTrackEntry,
    private val showAll: Boolean,
    private val system: SystemData,
    private val assets: Wa2Assets,
    private val audio: AudioEngine,
    private val currentSlot: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val isPaused: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        playSelected()
    }

    private fun playSelected() {
        // The three lambdas let playTrack write the current slot and the play and pause flags back
        // into Compose state holders, so composables reading them recompose.
        playTrack(
            showAll,
            system,
            assets,
            audio,
            { currentSlot.intValue = it },
            { isPlaying.value = it },
            { isPaused.value = it },
            entry,
        )
    }
}
