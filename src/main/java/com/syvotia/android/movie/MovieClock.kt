package com.syvotia.android.movie

import android.media.AudioTrack
import android.os.SystemClock

/**
 * The time a movie's frames are shown against, in ms from the start of playback. While an audio
 * track is attached the clock follows the frames that track has played, so picture and sound stay
 * together; otherwise it runs on the system clock. [paused] stops it (and the attached track).
 */
class MovieClock {
    private var track: AudioTrack? = null
    private var sampleRate = 0
    /** Clock time when the current source (track or system clock) took over. */
    private var baseMs = 0L
    /** System time the running system clock counts from; -1 while stopped or not yet started. */
    private var anchorMs = -1L
    private var started = false

    @get:Synchronized
    @set:Synchronized
    var paused: Boolean = false
        set(value) {
            if (field == value) return
            val t = track
            if (t != null) {
                // The track's head position stops and goes on with the track itself.
                runCatching { if (value) t.pause() else t.play() }
            } else if (value) {
                baseMs = ms()
                anchorMs = -1L
            } else if (started) {
                anchorMs = SystemClock.elapsedRealtime()
            }
            field = value
        }

    /** The clock follows [track] from here on; its head position counts frames at [sampleRate]. */
    @Synchronized
    fun attach(track: AudioTrack, sampleRate: Int) {
        baseMs = ms()
        anchorMs = -1L
        started = true
        this.sampleRate = sampleRate
        this.track = track
    }

    /** Back to the system clock, going on from the time the track had reached. */
    @Synchronized
    fun detach() {
        if (track == null) return
        baseMs = ms()
        track = null
        anchorMs = if (paused) -1L else SystemClock.elapsedRealtime()
    }

    /** Current movie time; the first call starts the system clock. */
    @Synchronized
    fun ms(): Long {
        val t = track
        if (t != null && sampleRate > 0) {
            // The head position is an unsigned 32-bit frame count.
            val frames = t.playbackHeadPosition.toLong() and 0xFFFF_FFFFL
            return baseMs + frames * 1000L / sampleRate
        }
        if (!started) {
            started = true
            if (!paused) anchorMs = SystemClock.elapsedRealtime()
        }
        return if (anchorMs < 0L) baseMs else baseMs + (SystemClock.elapsedRealtime() - anchorMs)
    }
}
