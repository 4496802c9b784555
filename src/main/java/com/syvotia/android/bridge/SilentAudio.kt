/*
 * Implements AudioSink with empty bodies, so the app runs without sound. It keeps no state, so
 * calls may come in any order.
 */
package com.syvotia.android.bridge

import com.syvotia.core.engine.EngineEvent
import com.syvotia.core.engine.VoiceRef

/** [AudioSink] that plays nothing; every call is a no-op. */
class SilentAudio : AudioSink {
    override fun handle(event: EngineEvent) {}

    override fun replayVoice(voice: VoiceRef) {}

    override fun setVolumes(
        bgm: Float,
        se: Float,
        voice: Float,
    ) {}

    override fun pause() {}

    override fun resume() {}

    override fun release() {}

    /**
     * Always false, since nothing is ever played.
     */
    override fun isVoicePlaying() = false
}
