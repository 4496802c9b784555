package com.syvotia.core.ai

/**
 * AI コーパス scan の 1 occurrence。dedup せず保持。
 *
 * - lineNo は .txt の行番号。
 * - context は前後の文脈行。
 */
data class CorpusOccurrence(
    val scene: String,
    val token: Int,
    val order: Int,
    val lineNo: Int,
    val speakerToken: Int,
    val speakerJp: String?,
    val speakerCn: String?,
    val jp: String,
    val cn: String?,
    val scriptRuby: List<ScriptRuby>,
    val context: List<String>,
) {
    // 語彙判定は AiPackCorpus に委譲
    val lexical: Boolean get() = AiPackCorpus.isLexical(jp)

    // この occurrence の内容から解説リクエストを組み立てる
    fun request() = ExplainRequest(jp, context, speakerJp, speakerCn, cn, scriptRuby = scriptRuby)
}
