/*
 * Plays background music, sound effects and voice lines from archive slices in response to engine
 * events, keeping all MediaPlayer work on one private handler thread. Public methods only enqueue
 * blocks through post, which drops them once release has run, so Track state and the engine's
 * collections are changed from that one thread. Each logical source is a Track whose volume is its
 * fade level times a per-kind master volume. Fades are advanced by one shared 20 ms tick that
 * reschedules itself while any track still reports work, and tracks stopped with a fade wait in
 * fadingOut until their fade callback releases them.
 */
package com.syvotia.android.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.EngineEvent
import com.syvotia.core.engine.VoiceRef
import java.io.FileInputStream

/**
 * Android 音频引擎。
 *
 *  - 所有命令与 20 ms 渐变定时器都串行化到私有 HandlerThread。
 *  - 活动 BGM 用两个播放器实现无缝循环：intro → 通过 setNextMediaPlayer 接力
 *    主循环，OnCompletion 晋升为活动播放器。
 *  - MediaPlayer 从档案取 (文件, 偏移, 长度) 切片。
 */
class AudioEngine(context: Context, private val assets: Wa2Assets) {

    private enum class Kind { BGM, SE, VOICE }

    /** 一个逻辑音源的状态。仅在音频线程上访问。 */
    private inner class Track(
        val key: String,
        val kind: Kind,
        var active: MediaPlayer,
        var next: MediaPlayer?,
    ) {
        /**
         * Means the player should be started on resume; it is set when a start is requested while
         * paused, or when pause finds the player running.
         */
        private var wasPlaying = false
        /**
         * Set once by release; after that, volume changes and fade steps return early, so late
         * callbacks do not touch freed players.
         */
        private var dead = false

        /** 0..1 渐变因子；有效音量 = level × 主控音量。 */
        var level = 1f
        private var fadeFrom = 1f
        private var fadeTarget = 1f
        private var fadeStart = 0L
        private var fadeMs = 0L
        /**
         * Callback of the fade in progress; a new fadeTo runs it first, so the earlier fade's
         * cleanup still happens.
         */
        private var fadeDone: (() -> Unit)? = null

        fun master(): Float = when (kind) {
            Kind.BGM -> bgmMaster
            Kind.SE -> seMaster
            Kind.VOICE -> voiceMaster
        }

        fun applyVolume() {
            if (dead) return
            // Example: level 0.5 with bgmMaster 0.8 gives 0.4 on both channels; next gets the same
            // value so the intro-to-loop handoff keeps its volume.
            val v = (level * master()).coerceIn(0f, 1f)
            runCatching { active.setVolume(v, v) }
            runCatching { next?.setVolume(v, v) }
        }

        fun start(startPaused: Boolean) {
            // While the engine is paused the player is not started; wasPlaying makes resume start
            // it later.
            if (startPaused) {
                wasPlaying = true
                return
            }
            runCatching { active.start() }
            // active 结束时由 completion 逻辑晋升 next。
        }

        /** 活动播放器播完 → 晋升 next 并接力循环。 */
        fun promoteNext(start: Boolean) {
            val n = next ?: return
            val finished = active
            active = n
            next = null
            applyVolume()
            // Starts the loop player by hand only when start is true, which playBgm passes when
            // setNextMediaPlayer failed.
            if (start && !paused) runCatching { n.start() }
            runCatching { finished.release() }
        }

        fun fadeTo(target: Float, ms: Long, done: (() -> Unit)? = null) {
            fadeDone?.invoke()
            fadeDone = null
            // A non-positive duration jumps to the target and runs done at once, without the tick.
            if (ms <= 0) {
                level = target
                applyVolume()
                done?.invoke()
                return
            }
            fadeFrom = level
            fadeTarget = target
            fadeStart = SystemClock.uptimeMillis()
            fadeMs = ms
            fadeDone = done
            ensureTicking()
        }

        /** 由定时器驱动。返回 false 表示无需再重排。 */
        fun stepFade(now: Long): Boolean {
            if (dead || fadeMs <= 0) return false
            // Linear progress clamped to 0..1, e.g. a fade from 0 to 1 over 400 ms gives f = 0.25
            // and level 0.25 at 100 ms.
            val f = ((now - fadeStart).toFloat() / fadeMs).coerceIn(0f, 1f)
            level = fadeFrom + (fadeTarget - fadeFrom) * f
            applyVolume()
            if (f >= 1f) {
                // fadeMs is cleared and fadeDone detached before the callback runs, so later ticks
                // skip this track and the callback can start a new fade.
                fadeMs = 0L
                val cb = fadeDone
                fadeDone = null
                cb?.invoke()
                return false
            }
            // While paused the tick stops rescheduling; fadeStart is not shifted, so after resume
            // the fade jumps ahead by the time spent paused.
            return !paused
        }

        fun pause() {
            // Keeps an earlier true flag, so a track that was created while paused and never
            // started still starts on resume.
            wasPlaying = runCatching { active.isPlaying }.getOrDefault(false) || wasPlaying
            runCatching { if (active.isPlaying) active.pause() }
        }

        fun resume() {
            if (wasPlaying && !dead) runCatching { active.start() }
            wasPlaying = false
        }

        fun release() {
            if (dead) return
            dead = true
            runCatching { active.stop() }
            runCatching { active.release() }
            runCatching { next?.release() }
            next = null
        }
    }

    private val thread = HandlerThread("wa2-audio").apply { start() }
    private val handler = Handler(thread.looper)

    private var released = false
    /**
     * post reads released on the caller's thread, and the posted block checks it again on the
     * audio thread.
     */
    private var paused = false
    @Volatile private var bgmMaster = 1f
    @Volatile private var seMaster = 1f
    @Volatile private var voiceMaster = 1f

    private var bgm: Track? = null
    private var voice: Track? = null
    private val fadingOut = ArrayList<Track>()
    /**
     * SE tracks keyed by event channel; a new sound on a channel releases the old one without a
     * fade.
     */
    private val seChannels = HashMap<Int, Track>()
    /**
     * Non-looping sounds on channel 8, which may overlap and remove themselves when they finish.
     */
    private val oneShots = ArrayList<Track>()

    /**
     * Keeps at most one tick pending on the handler.
     */
    private var ticking = false
    private val tick = object : Runnable {
        override fun run() {
            if (released) return
            val now = SystemClock.uptimeMillis()
            var more = false
            for (t in allTracks()) if (t.stepFade(now)) more = true
            if (more) handler.postDelayed(this, TICK_MS) else ticking = false
        }
    }

    // ---- 门面（任意线程；全部排队到音频线程）----

    @Volatile
    var isVoicePlaying: Boolean = false
        private set

    /**
     * StopBgm clears bgm even when no track exists; StopSe detaches the channel before fading, so
     * a later PlaySe on that channel does not release the fading track; SeVolume maps 0..255 to
     * 0..1, so 255 gives 1.0. Other event kinds are ignored.
     */
    fun handle(event: EngineEvent) {
        post {
            when (event) {
                is EngineEvent.PlayBgm -> playBgm(event)
                is EngineEvent.StopBgm -> bgm?.let { fadeOutAndRelease(it, event.fadeMs) }.also { bgm = null }
                is EngineEvent.PlaySe -> playSe(event)
                is EngineEvent.StopSe -> seChannels.remove(event.channel)
                    ?.let { fadeOutAndRelease(it, event.fadeMs) }
                is EngineEvent.SeVolume -> seChannels[event.channel]
                    ?.fadeTo(event.volume / 255f, event.fadeMs)
                is EngineEvent.PlayVoice -> playVoice(event.voice)
                EngineEvent.StopVoice -> stopVoice()
                else -> Unit
            }
            // The tick stops itself on its first run if no track is fading.
            ensureTicking()
        }
    }

    /** 重新播放指定语音。 */
    fun replayVoice(ref: VoiceRef) = post { playVoice(ref) }

    fun setVolumes(bgm: Float, se: Float, voice: Float) {
        // Masters are clamped and stored at once, but the players only change volume when the
        // posted block runs.
        bgmMaster = bgm.coerceIn(0f, 1f)
        seMaster = se.coerceIn(0f, 1f)
        voiceMaster = voice.coerceIn(0f, 1f)
        post { allTracks().forEach { it.applyVolume() } }
    }

    fun pause() = post {
        paused = true
        allTracks().forEach { it.pause() }
    }

    fun resume() = post {
        paused = false
        allTracks().forEach { it.resume() }
        ensureTicking()
    }

    fun stopAll() = post { releaseAll() }

    fun release() = post {
        // Tracks are released before released is set; blocks still queued and the pending tick
        // then return without doing anything.
        releaseAll()
        released = true
        thread.quitSafely()
    }

    // ---- 音频线程内部 ----

    private fun post(block: () -> Unit) {
        if (released) return
        handler.post { if (!released) block() }
    }

    private fun allTracks(): List<Track> =
        listOfNotNull(bgm, voice) + fadingOut + seChannels.values + oneShots

    private fun releaseAll() {
        allTracks().forEach { it.release() }
        bgm = null; voice = null
        fadingOut.clear(); seChannels.clear(); oneShots.clear()
        isVoicePlaying = false
    }

    private fun playBgm(e: EngineEvent.PlayBgm) {
        // Example: volume 128 gives about 0.502; values outside 0..255 are clamped first.
        val targetVol = e.volume.coerceIn(0, 255) / 255f
        val cur = bgm
        // Only the loop key is compared, so a PlayBgm for the same loop with a different intro
        // only changes the volume.
        if (cur != null && cur.key == e.loop) {
            // 同一首循环曲：只调音量。
            cur.fadeTo(targetVol, e.fadeMs)
            return
        }
        // The old track fades out while the new one fades in, which gives a crossfade when fadeMs
        // is positive.
        cur?.let { fadeOutAndRelease(it, e.fadeMs) }
        bgm = null

        // If the loop is missing there is no new BGM; if only the intro is missing, the loop plays
        // directly.
        val loopPlayer = createPlayer("BGM", e.loop) ?: return
        loopPlayer.isLooping = true
        val introPlayer = e.intro?.let { createPlayer("BGM", it) }
        val track = Track(
            key = e.loop, kind = Kind.BGM,
            active = introPlayer ?: loopPlayer,
            next = if (introPlayer != null) loopPlayer else null,
        )
        track.level = if (e.fadeMs > 0) 0f else targetVol
        track.applyVolume()
        if (introPlayer != null) {
            // If accepted, the platform starts the loop player itself; otherwise the completion
            // listener has promoteNext start it.
            val accepted = runCatching { introPlayer.setNextMediaPlayer(loopPlayer) }.isSuccess
            introPlayer.setOnCompletionListener {
                // The identity check makes the promotion happen only while the intro is still the
                // active player.
                if (track.active === introPlayer) track.promoteNext(start = !accepted)
            }
        }
        track.start(paused)
        if (e.fadeMs > 0) track.fadeTo(targetVol, e.fadeMs)
        bgm = track
    }

    private fun playSe(e: EngineEvent.PlaySe) {
        val targetVol = e.volume.coerceIn(0, 255) / 255f
        val p = createPlayer("SE", e.name) ?: return
        p.isLooping = e.loop
        val track = Track(key = e.name, kind = Kind.SE, active = p, next = null)
        track.level = if (e.fadeMs > 0) 0f else targetVol
        track.applyVolume()

        // Only non-looping sounds on channel 8 may overlap; every other channel holds one track.
        val isOneShot = e.channel == 8 && !e.loop
        if (isOneShot) {
            oneShots.add(track)
            p.setOnCompletionListener { oneShots.remove(track); track.release() }
        } else {
            seChannels.remove(e.channel)?.release()
            seChannels[e.channel] = track
            if (!e.loop) {
                p.setOnCompletionListener {
                    // Removes the entry only if it still belongs to this track, so a newer track
                    // on the channel stays in place.
                    if (seChannels[e.channel] === track) seChannels.remove(e.channel)
                    track.release()
                }
            }
        }
        track.start(paused)
        if (e.fadeMs > 0) track.fadeTo(targetVol, e.fadeMs)
    }

    private fun playVoice(ref: VoiceRef) {
        // One voice at a time; a voice that is still playing is cut off without a fade.
        stopVoice()
        val p = createPlayer("VOICE", ref.file) ?: return
        val track = Track(key = ref.file, kind = Kind.VOICE, active = p, next = null)
        // Voice level stays at 1, so only voiceMaster scales it.
        track.level = 1f
        track.applyVolume()
        p.setOnCompletionListener {
            if (voice === track) {
                voice = null
                isVoicePlaying = false
            }
            track.release()
        }
        voice = track
        isVoicePlaying = true
        track.start(paused)
    }

    private fun stopVoice() {
        voice?.release()
        voice = null
        isVoicePlaying = false
    }

    private fun fadeOutAndRelease(t: Track, fadeMs: Long) {
        // A non-positive fade stops and releases the track immediately.
        if (fadeMs <= 0) {
            t.release()
            return
        }
        fadingOut.add(t)
        t.fadeTo(0f, fadeMs) {
            fadingOut.remove(t)
            t.release()
        }
    }

    private fun createPlayer(group: String, name: String): MediaPlayer? {
        // A missing asset is logged and yields null, and every caller then skips playback.
        val slice = assets.audio(group, name) ?: run {
            Log.w(TAG, "missing audio $group/$name")
            return null
        }
        val p = MediaPlayer()
        return try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(
                        if (group == "VOICE") AudioAttributes.CONTENT_TYPE_SPEECH
                        else AudioAttributes.CONTENT_TYPE_MUSIC,
                    )
                    .build(),
            )
            // The stream is closed once setDataSource returns; the player reads only the offset
            // and length range of the archive file.
            FileInputStream(slice.file).use { fis -> p.setDataSource(fis.fd, slice.offset, slice.length) }
            // Prepares synchronously, which blocks the audio thread rather than the caller.
            p.prepare()
            p
        } catch (e: Exception) {
            Log.w(TAG, "cannot play $group/$name", e)
            p.release()
            null
        }
    }

    private fun ensureTicking() {
        if (!ticking) {
            ticking = true
            handler.postDelayed(tick, TICK_MS)
        }
    }

    private companion object {
        const val TAG = "AudioEngine"
        const val TICK_MS = 20L
    }
}
