package com.syvotia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.syvotia.core.gallery.BgmTrackEntry

// Status line of the gallery: [StatusText] for the active track, reading the play and pause flags
// when it is drawn.
internal fun bgmGalleryContentStatusText(
    activeEntry: BgmTrackEntry?,
    isPlaying: MutableState<Boolean>,
    isPaused: MutableState<Boolean>,
): @Composable (Modifier) -> Unit = { m ->
    StatusText(m, activeEntry, isPlaying.value, isPaused.value)
}
