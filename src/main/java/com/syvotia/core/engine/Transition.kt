/*
 * Serializable transition record: kind, duration, optional mask, plus reverse and flip flags
 * defaulting off.
 */
package com.syvotia.core.engine

import kotlinx.serialization.Serializable

@Serializable
data class Transition(
    val kind: TransitionKind,
    val durationMs: Long,
    val mask: String? = null,
    val reverse: Boolean = false,
    val flipX: Boolean = false,
    val flipY: Boolean = false,
)
