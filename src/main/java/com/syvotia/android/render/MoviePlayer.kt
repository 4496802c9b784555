package com.syvotia.android.render

import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.syvotia.android.movie.AsfMoviePlayer
import com.syvotia.android.movie.LocalMovieSkipGate
import com.syvotia.android.movie.NativeMovieDecoder
import com.syvotia.core.archive.Wa2Assets
import java.io.File
import kotlinx.coroutines.delay

/**
 * Full-screen movie playback.
 *
 * Prefers an `.mp4`/`.webm` file found by [findMovieFile], played in a
 * [VideoView]. If none exists and the native decoder is available, the
 * archive movie is played by [AsfMoviePlayer]. Otherwise a short
 * "unavailable" notice is shown and [onFinished] fires after [unavailableMs].
 *
 * [onFinished] is called at most once, on completion, error, tap or timeout.
 */
@Composable
fun MoviePlayer(
    stem: String,
    assets: Wa2Assets,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    unavailableMs: Long = 1500L,
) {
    // Fire onFinished exactly once per stem, whichever way the movie ends.
    val currentOnFinished = rememberUpdatedState(onFinished)
    // A plain array flipped in place rather than Compose state, so marking it never triggers
    // recomposition. It is keyed by stem, so a new movie gets a fresh flag.
    val firedFlag = remember(stem) { booleanArrayOf(false) }
    // The callback stays the same object across recompositions but reads onFinished through the
    // updated state. The VideoView listeners, which are set only once in the factory, therefore
    // still call the newest callback.
    val onceFinished: () -> Unit = remember(firedFlag, currentOnFinished) {
        { if (!firedFlag[0]) { firedFlag[0] = true; currentOnFinished.value() } }
    }
    // Under an enclosing skip gate, only a tap the gate lets through skips.
    val gate = LocalMovieSkipGate.current
    val onTap: () -> Unit = { if (gate == null || gate.requestSkip()) onceFinished() }

    val videoFile = remember(stem, assets) { findMovieFile(assets, stem) }
    // Archive movie only when no plain video file exists and the native decoder is usable.
    val asfFile = remember(stem, assets) {
        if (videoFile == null && NativeMovieDecoder.isAvailable) assets.movie(stem, 0) else null
    }

    when {
        asfFile != null -> {
            AsfMoviePlayer(
                file = asfFile,
                onFinished = onceFinished,
                modifier = modifier,
            )
        }
        else -> {
            // Full-screen black background; a tap anywhere skips.
            Box(
                modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .pointerInput(stem, gate) {
                        detectTapGestures(onTap = { onTap() })
                    },
                contentAlignment = Alignment.Center,
            ) {
                when {
                    videoFile != null -> {
                        // Keyed by stem, so a new movie gets a fresh view and listeners.
                        key(stem) {
                            AndroidView(
                                factory = { ctx ->
                                    VideoView(ctx).apply {
                                        // Completion/error both end the movie.
                                        setOnCompletionListener { onceFinished() }
                                        // Returning true marks the error as handled. Without it
                                        // VideoView would also report completion, though the flag
                                        // would block a second call.
                                        setOnErrorListener { _, _, _ -> onceFinished(); true }
                                        setVideoPath(videoFile.absolutePath)
                                        start()
                                    }
                                },
                                modifier = Modifier.wrapContentSize(),
                                onRelease = { it.stopPlayback() },
                            )
                        }
                        // Full-screen tap overlay above the video view.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .pointerInput(stem, gate) {
                                    // This overlay is placed after the video view, so it sits
                                    // above it and catches taps over the video area too.
                                    detectTapGestures(onTap = { onTap() })
                                },
                        )
                    }
                    else -> {
                        // Nothing playable: auto-advance after [unavailableMs], or tap to skip.
                        LaunchedEffect(stem) {
                            // Keyed by stem, so a new stem restarts the timeout. If the user taps
                            // first, the flag turns the later call into a no-op.
                            delay(unavailableMs); onceFinished()
                        }
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("影片无法播放 / ムービーを再生できません", color = Color.White,
                                fontSize = 18.sp, textAlign = TextAlign.Center)
                            Text("Movie \"$stem\" unavailable — place $stem.mp4 next to the game files " +
                                    "to enable it.", color = Color(0xFFAAAAAA), fontSize = 13.sp,
                                textAlign = TextAlign.Center)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Looks for `<stem>.mp4`, `<stem>0.mp4`, `<stem>.webm` or `<stem>0.webm`, first through
 * [Wa2Assets.file] and [Wa2Assets.icFile], then case-insensitively in the root's `movie` folder.
 */
fun findMovieFile(assets: Wa2Assets, stem: String): File? {
    // List order sets priority: .mp4 before .webm, and the bare stem before the "0" suffix.
    val names = listOf("$stem.mp4", "${stem}0.mp4", "$stem.webm", "${stem}0.webm")

    // Both lookups are tried for each name before moving to the next name, so priority follows the
    // list order.
    for (name in names) {
        assets.file(name)?.takeIf { it.isFile }?.let { return it }
        assets.icFile(name)?.takeIf { it.isFile }?.let { return it }
    }

    // listFiles returns null if root cannot be listed, and then the folder search is skipped.
    val movieDir = assets.root.listFiles()?.firstOrNull { it.isDirectory && it.name.equals("movie", true) }
    val movieFiles = movieDir?.listFiles()
    if (movieFiles != null) {
        for (name in names) {
            movieFiles.firstOrNull { it.isFile && it.name.equals(name, true) }?.let { return it }
        }
    }
    // A null result sends MoviePlayer to the archive decoder or to the unavailable notice.
    return null
}
