/*
 * Serializable record pairing a file string with an Int charId.
 */
package com.syvotia.core.engine

import kotlinx.serialization.Serializable

@Serializable
data class VoiceRef(
    val file: String,
    val charId: Int,
)
