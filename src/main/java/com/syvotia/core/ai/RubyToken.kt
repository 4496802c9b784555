package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/** 振り仮名付きトークン。[ruby] は省略時 null。 */
@Serializable
data class RubyToken(
    val base: String,
    val ruby: String? = null,
    val span: CharSpan,
)
