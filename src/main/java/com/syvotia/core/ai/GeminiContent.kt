/*
 * Holds one role-tagged text entry; GeminiRequest carries a list of these as contents.
 */
package com.syvotia.core.ai

data class GeminiContent(val role: String, val text: String)
