/*
 * Holds an AI pack's metadata as a serializable record of versions, model, creation time and
 * counts.
 */
package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input.
 */
@Serializable
data class AiPackMeta(
    val packVersion: String,
    val promptVersion: String,
    val model: String,
    val createdAt: Long,
    val sceneCount: Int,
    val occurrenceCount: Int,
    val entryCount: Int,
    val formatVersion: Int = 1,
    val cleanRoom: Boolean = true,
    val description: String? = null,
)
