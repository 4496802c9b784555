package com.syvotia.core.engine

/** Non-dialogue runtime commands a front-end needs beyond [DialogueLine]s. */
sealed class EngineEvent {
    /** Change the current scene. */
    data class SceneChanged(val scene: String) : EngineEvent()
    /** Voice cue. */
    data class PlayVoice(val voice: VoiceRef) : EngineEvent()
    /**
     * Has no payload, so a single shared instance is used.
     */
    data object StopVoice : EngineEvent()
    /** BGM with an optional [intro] alongside the [loop] track. */
    data class PlayBgm(val track: Int, val intro: String?, val loop: String, val fadeMs: Long, val volume: Int) : EngineEvent()
    /**
     * Stops BGM, fading over [fadeMs] milliseconds.
     */
    data class StopBgm(val fadeMs: Long) : EngineEvent()
    /** SE on [channel]. */
    data class PlaySe(val channel: Int, val name: String, val loop: Boolean, val volume: Int, val fadeMs: Long) : EngineEvent()
    /**
     * Affects only the SE on [channel].
     */
    data class StopSe(val channel: Int, val fadeMs: Long) : EngineEvent()
    data class SeVolume(val channel: Int, val volume: Int, val fadeMs: Long) : EngineEvent()
    /** Movie playback. */
    data class PlayMovie(val stem: String) : EngineEvent()
    /**
     * Has no payload, like [StopVoice].
     */
    data object GameEnded : EngineEvent()
}
