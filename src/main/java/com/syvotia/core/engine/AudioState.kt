package com.syvotia.core.engine

import kotlinx.serialization.Serializable

/**
 * Tracks the current audio state: background music track and volume, plus active loops.
 */
@Serializable
data class AudioState(
    val bgmTrack: Int = 0,
    val bgmVolume: Int = 255,
    val loops: Map<Int, Pair<String, Int>> = emptyMap()
)
