/*
 * Holds the returned text and model; finish reason and usage may be null.
 */
package com.syvotia.core.ai

data class GeminiResponse(
  val text: String,
  val model: String,
  val finishReason: String?,
  val usage: TokenUsage?,
)
