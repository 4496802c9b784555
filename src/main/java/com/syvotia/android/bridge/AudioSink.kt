package com.syvotia.android.bridge

import com.syvotia.core.engine.EngineEvent
import com.syvotia.core.engine.VoiceRef

/** The audio backend seam: receives engine events and controls playback. */
interface AudioSink {
    fun handle(event: EngineEvent)

    fun replayVoice(voice: VoiceRef)

    fun setVolumes(
        bgm: Float,
        se: Float,
        voice: Float,
    )

    /** Pauses playback until [resume]. */
    fun pause()

    fun resume()

    /** Release all playback resources. */
    fun release()

    /** True while a voice is playing. */
    fun isVoicePlaying(): Boolean
}
