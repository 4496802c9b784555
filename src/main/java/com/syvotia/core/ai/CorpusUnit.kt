package com.syvotia.core.ai

/** コーパスの用例単位。 */
data class CorpusUnit(
    val id: String,
    val jp: String,
    val cn: String?,
    val speakerJp: String?,
    val scriptRuby: List<ScriptRuby>,
    val context: List<String>,
    val occurrences: Int,
    val cnVariants: Int,          // 対訳の種数
    val lexical: Boolean,
)
