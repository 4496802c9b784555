/*
 * Forwards every AudioSink call unchanged to the wrapped AudioEngine and keeps no state of its
 * own.
 */
package com.syvotia.android.bridge

import com.syvotia.android.audio.AudioEngine
import com.syvotia.core.engine.EngineEvent
import com.syvotia.core.engine.VoiceRef

/** Thin [AudioSink] facade over the app-layer [AudioEngine]. */
class EngineAudio(
    private val audio: AudioEngine,
) : AudioSink {
    override fun handle(event: EngineEvent) {
        audio.handle(event)
    }

    override fun replayVoice(voice: VoiceRef) = audio.replayVoice(voice)

    override fun setVolumes(
        bgm: Float,
        se: Float,
        voice: Float,
    ) = audio.setVolumes(bgm, se, voice)

    override fun pause() = audio.pause()

    override fun resume() = audio.resume()

    override fun release() = audio.release()

    /**
     * Reads the engine's isVoicePlaying property rather than calling a method.
     */
    override fun isVoicePlaying(): Boolean = audio.isVoicePlaying
}
