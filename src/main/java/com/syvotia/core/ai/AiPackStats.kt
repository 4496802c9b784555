/*
 * Carries one pack version's scene, occurrence and entry counts, file size, model and createdAt
 * value.
 */
package com.syvotia.core.ai

data class AiPackStats(
    val packVersion: String,
    val sceneCount: Int,
    val occurrenceCount: Int,
    val entryCount: Int,
    val fileBytes: Long,
    val model: String,
    val createdAt: Long
)
