package com.syvotia.android.game

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.syvotia.android.movie.MovieSkipGate

/** Any tap asks the gate to skip the movie. */
internal suspend fun PointerInputScope.detectMovieSkipTaps(gate: MovieSkipGate) {
    // With no onDoubleTap given, each tap fires at once instead of waiting.
    detectTapGestures(onTap = { gate.requestSkip() })
}
