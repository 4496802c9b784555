package com.syvotia.core.ai

/** ふりがな範囲: [span] の文字列に [reading] を振る。 */
data class ScriptRuby(val span: CharSpan, val reading: String)
