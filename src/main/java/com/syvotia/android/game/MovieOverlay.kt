package com.syvotia.android.game

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.syvotia.android.AppViewModel

@Composable
internal fun MovieOverlay(
    session: GameSession,
    movieStem: String,
    model: AppViewModel,
) {
    // onFinished hands the view model to finishMovie, and the movie fills the whole overlay.
    session.backend.Movie(
        movieStem,
        { finishMovie(session, model) },
        Modifier.fillMaxSize(),
    )
}
