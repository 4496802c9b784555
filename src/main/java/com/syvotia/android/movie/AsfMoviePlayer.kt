/*
 * Plays an ASF movie file in Compose. A launched effect opens a decoder on the IO dispatcher, then
 * runs two coroutines. One feeds decoded PCM into an AudioTrack. The other decodes frames into
 * reused bitmaps and waits on a shared MovieClock before publishing each frame to state that a
 * Canvas reads. Lifecycle pause and resume toggle the clock's paused flag, and the audio loop
 * attaches its track to the same clock. A one-shot finish guard makes onFinished run once, whether
 * playback ends, fails or is skipped through a MovieSkipGate; the decoder is released under
 * NonCancellable afterwards. MovieSkipPill shows a hint that expires on a timer keyed to the
 * gate's token.
 */
package com.syvotia.android.movie

import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag shared by the failure, audio and video messages below.
 */
private const val TAG = "AsfMoviePlayer"

/** Skip-gate for the immediately enclosing scope; null when nothing wraps play. */
val LocalMovieSkipGate: ProvidableCompositionLocal<MovieSkipGate?> = staticCompositionLocalOf { null }

/**
 * Plays an ASF movie [file] full-screen, fitted to its aspect ratio, and calls
 * [onFinished] once when the film ends, fails, or is skipped by tapping twice.
 *
 * @param firstView whether this is a first view; defaults to the enclosing gate's
 *   own flag. When it differs from the enclosing gate (or there is none), a gate
 *   of its own is made for this film.
 */
@Composable
fun AsfMoviePlayer(
    file: File,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    firstView: Boolean = LocalMovieSkipGate.current?.isFirstView ?: false,
) {
    val gate = LocalMovieSkipGate.current
    // Keyed on file, gate and firstView, so a new gate is made only when one of them changes. With
    // an enclosing gate whose isFirstView is true and the default firstView, that gate is reused
    // and taps go through it; passing firstView=false instead makes a private gate.
    val skipGate = remember(file, gate, firstView) {
        if (gate != null && gate.isFirstView == firstView) gate else MovieSkipGate(firstView)
    }
    // Lets the remembered finish lambda call the newest onFinished without being rebuilt when the
    // caller passes a new lambda on recomposition.
    val latestOnFinished = rememberUpdatedState(onFinished)
    // Completion fires once, whether by end-of-stream, an error, or a skip.
    val done = remember(file) { booleanArrayOf(false) }
    // The flag is a plain array remembered per file, not state, so setting it causes no
    // recomposition; a skip tap after end of stream, or the reverse, finds it set and does
    // nothing.
    val finish: () -> Unit = remember(done, latestOnFinished) {
        {
            if (!done[0]) {
                done[0] = true
                latestOnFinished.value()
            }
        }
    }
    // Clock, frame holder, counter and aspect are made anew per file, so a new file starts with no
    // frame and the 16:9 default until the decoder reports its aspect.
    val clock = remember(file) { MovieClock() }
    val frame = remember(file) { mutableStateOf<ImageBitmap?>(null) }
    // Bumped on every published frame.
    val shownFrames = remember(file) { mutableIntStateOf(0) }
    val aspect = remember(file) { mutableStateOf(16f / 9f) }

    // Pause the movie clock while the host is paused.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the clock so the observer is replaced when the file changes; onDispose removes it
    // so the lifecycle no longer reaches this clock.
    DisposableEffect(lifecycleOwner, clock) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> clock.paused = true
                Lifecycle.Event.ON_RESUME -> clock.paused = false
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // open → { audio + video } → release, all tied to this composition: leaving the
    // screen cancels the playback coroutines and releases the decoder.
    LaunchedEffect(file) {
        // A null decoder finishes at once, so the caller is not left waiting on a film that cannot
        // be opened.
        val decoder = withContext(Dispatchers.IO) { MoviePlayerFactory.open(file) }
        if (decoder == null) {
            finish()
            return@LaunchedEffect
        }
        aspect.value = decoder.displayAspect
        try {
            // coroutineScope returns only after both loops return, so the finish() after it runs
            // once audio has drained and video reached end of stream; if either loop throws, the
            // other is cancelled and the throwable reaches the catch below.
            coroutineScope {
                launch(Dispatchers.IO) { audioLoop(decoder, clock) }
                launch(Dispatchers.Default) {
                    videoLoop(decoder, clock) { image ->
                        frame.value = image
                        shownFrames.intValue++
                    }
                }
            }
            finish()
        } catch (e: CancellationException) {
            // Rethrown so leaving the screen is neither logged as a failure nor reported through
            // finish.
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "playback of ${file.name} failed", e)
            finish()
        } finally {
            // Release the decoder even when the effect is cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                // Wrapped so a release failure cannot replace the exception or cancellation
                // already in flight.
                runCatching { decoder.close() }
            }
        }
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Canvas(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(file, skipGate) {
                    // Only a tap for which the gate's requestSkip returns true finishes the film;
                    // the rule for which tap that is lives in the gate.
                    detectTapGestures(onTap = {
                        if (skipGate.requestSkip()) finish()
                    })
                },
        ) {
            // Reading the frame counter re-runs this callback on each new frame.
            if (shownFrames.intValue < 0 || size == Size.Zero) return@Canvas
            // Until the first frame is published nothing is drawn over the black background.
            val bitmap = frame.value ?: return@Canvas
            // Fit the film inside the canvas, keeping its aspect, centred.
            val canvasAspect = size.width / size.height
            val mediaAspect = aspect.value
            val (dstW, dstH) = if (canvasAspect > mediaAspect) {
                // Canvas wider than the film → fill the height, bars left/right.
                val h = size.height
                (h * mediaAspect) to h
            } else {
                // Canvas taller than the film → fill the width, bars top/bottom.
                val w = size.width
                // For a 1000×1000 canvas and a 16:9 film, canvasAspect 1 is below 1.78, so dstW is
                // 1000, dstH is 562.5 and the vertical offset is (1000 − 562.5) / 2 ≈ 219.
                w to w / mediaAspect
            }
            // The whole bitmap is scaled into the fitted rectangle, so the shape comes from
            // decoder.displayAspect rather than the bitmap's pixel size.
            drawImage(
                image = bitmap,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(bitmap.width, bitmap.height),
                dstOffset = IntOffset(((size.width - dstW) / 2f).roundToInt(), ((size.height - dstH) / 2f).roundToInt()),
                dstSize = IntSize(dstW.roundToInt(), dstH.roundToInt()),
                filterQuality = FilterQuality.Low,
            )
        }
        // Show the skip hint only for a gate created here.
        if (skipGate != gate) MovieSkipPill(skipGate)
    }
}

/** The "skip" hint pill, shown while the gate's hint token is set. */
@Composable
fun MovieSkipPill(gate: MovieSkipGate, modifier: Modifier = Modifier) {
    val token = gate.hintToken
    // A zero token means no hint is shown.
    if (token == 0L) return
    // Keyed on the token, so a new token cancels this delay and starts a fresh 2.2 s timer.
    LaunchedEffect(token) {
        delay(2200L)
        // The gate receives the token that started this timer.
        gate.expireHint(token)
    }
    // A full-size box lets the pill align to the bottom-end corner of the screen.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Text(
            text = "再点一次跳过影片 ▶▶ / Tap again to skip",
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp)
                .background(Color(0xCC101A30), RoundedCornerShape(50))
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}

/**
 * Audio: streams the decoder's PCM into an [AudioTrack] that [clock] follows,
 * then waits until the track has played everything written before returning.
 */
private suspend fun audioLoop(decoder: NativeMovieDecoder, clock: MovieClock) = coroutineScope {
    val sampleRate = decoder.sampleRate
    // The track is always 16-bit stereo, and the loop below treats the decoder's shorts as
    // interleaved left/right pairs.
    val channelMask = AudioFormat.CHANNEL_OUT_STEREO
    val minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
    // The buffer is the larger of twice the minimum and 200 ms of stereo 16-bit audio (4 bytes a
    // frame); at 44100 Hz that is 44100 / 5 × 4 = 35280 bytes.
    val track = runCatching {
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(channelMask)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(minBuffer * 2, sampleRate / 5 * 4))
            .build()
    }.getOrElse { error ->
        Log.w(TAG, "AudioTrack unavailable; playing without sound", error)
        // Still consume the audio stream, discarding it.
        val drain = ShortArray(8192)
        // Ends at end of stream or cancellation; the clock is never attached on this path, while
        // the video loop keeps running.
        while (isActive && decoder.readAudio(drain) > 0) { /* discard */ }
        return@coroutineScope
    }
    try {
        // Play starts only if the host is not paused at this moment.
        clock.attach(track, sampleRate)
        if (!clock.paused) track.play()
        val samples = ShortArray(4096)
        var framesWritten = 0L
        var pos = 0
        var queued = 0
        while (isActive) {
            // A non-blocking write may take fewer shorts than offered, so pos marks how much of
            // the buffer is written and the rest is retried before more is read.
            if (pos >= queued) {
                queued = decoder.readAudio(samples)
                if (queued <= 0) break
                pos = 0
            }
            // n counts shorts written, not bytes.
            val n = track.write(samples, pos, queued - pos, AudioTrack.WRITE_NON_BLOCKING)
            if (n < 0) {
                Log.w(TAG, "AudioTrack.write error $n")
                break
            }
            pos += n
            // For example, 4096 shorts written count as 2048 sample frames.
            framesWritten += n / 2 // interleaved stereo → sample frames
            // A full track accepts 0 shorts; the 10 ms pause keeps the loop from spinning.
            if (n == 0) delay(10)
        }

        // Wait for the device to play what was written.
        while (isActive &&
            (track.playbackHeadPosition.toLong() and 0xFFFF_FFFFL) < framesWritten &&
            track.playState != AudioTrack.PLAYSTATE_STOPPED
        ) {
            // Polled every 20 ms. The head position is read as an unsigned 32-bit count, so the
            // comparison still holds after it passes Int.MAX_VALUE. A stopped track also ends the
            // wait.
            delay(20)
        }
    } finally {
        // Runs on every exit, including cancellation and write errors, before the track is paused,
        // flushed and released.
        clock.detach()
        // Wrapped so a failure in pause or flush still lets release run.
        runCatching {
            track.pause()
            track.flush()
        }
        track.release()
    }
}

/**
 * Video: decodes frames into a small ring of reused bitmaps and publishes each
 * one on the main thread once [clock] reaches its timestamp. Returns when the
 * stream ends.
 */
private suspend fun videoLoop(
    decoder: NativeMovieDecoder,
    clock: MovieClock,
    publish: (ImageBitmap) -> Unit,
) {
    // Clamped to at least 1 so createBitmap never gets a zero dimension.
    val width = maxOf(decoder.width, 1)
    val height = maxOf(decoder.height, 1)
    // Three reused bitmaps, so the one on screen isn't overwritten while the next is decoded.
    val pixels = Array(3) { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }
    val images = Array(3) { index -> pixels[index].asImageBitmap() }
    var slot = 0
    // Stays false until the first frame is published.
    var onScreen = false
    // Presented and lastMs feed only the log line in the finally block.
    var presented = 0
    var lastMs = 0L
    try {
        coroutineScope {
            while (isActive) {
                val now = clock.ms()
                // The second argument is Long.MIN_VALUE until a frame has been shown, then the
                // clock time less 50 ms, e.g. 950 at a clock of 1000.
                val timestampMs = decoder.nextVideoFrame(pixels[slot], if (onScreen) now - 50 else Long.MIN_VALUE)
                // A negative timestamp is taken as end of stream.
                if (timestampMs < 0L) break
                while (isActive) {
                    // The clock is re-read after each sleep of at most 20 ms, so clock changes are
                    // picked up quickly; a 45 ms wait sleeps 20, 20 and then 5.
                    val wait = timestampMs - clock.ms()
                    if (wait <= 0L) break
                    delay(minOf(wait, 20L))
                }
                // The publish call runs on the main thread; the slot advances only after it
                // returns, so the next decode writes into a different bitmap.
                withContext(Dispatchers.Main) { publish(images[slot]) }
                onScreen = true
                presented++
                lastMs = timestampMs
                // With three bitmaps the slot cycles 0, 1, 2, 0.
                slot = (slot + 1) % pixels.size
            }
        }
    } finally {
        // For example, 300 frames with a last timestamp of 10000 ms log 30 fps; the zero check
        // avoids dividing by zero when no frame was shown.
        val fps = if (lastMs > 0L) presented * 1000L / lastMs else 0L
        Log.i(TAG, "video: $presented frames shown over $lastMs ms ($fps fps)")
    }
}
