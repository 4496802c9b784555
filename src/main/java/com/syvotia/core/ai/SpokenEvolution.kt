package com.syvotia.core.ai

import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/**
 * The chunk-header label.
 */
@Serializable
data class SpokenEvolution(
    val kind: String,
    val derivation: String,
    /** 0..1; null means unknown (level 3). */
    val formality: Float? = null,
) {
    /** Formality mapped to 1..5. */
    val formalityLevel: Int
        get() = formality?.let { (it.coerceIn(0f, 1f) * 4f).roundToInt() + 1 } ?: 3
}
