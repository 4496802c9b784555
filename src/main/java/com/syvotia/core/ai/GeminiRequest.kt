/*
 * Gathers the inputs for one generation call: model, an optional system instruction, the content
 * list and optional output controls, with a default timeout of 60000.
 */
package com.syvotia.core.ai

import kotlinx.serialization.json.JsonObject

data class GeminiRequest(
  val model: String,
  val systemInstruction: String?,
  val contents: List<GeminiContent>,
  val responseMimeType: String? = null,
  val responseSchema: JsonObject? = null,
  val temperature: Float? = null,
  val thinkingBudget: Int? = null,
  val maxOutputTokens: Int? = null,
  val timeoutMs: Int = 60000,
)
