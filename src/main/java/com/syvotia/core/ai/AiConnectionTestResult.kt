/*
 * Holds one AI connection test outcome: success flag, model, latency in milliseconds and message.
 */
package com.syvotia.core.ai

data class AiConnectionTestResult(
    val ok: Boolean,
    val model: String,
    val latencyMs: Long,
    val message: String,
)
