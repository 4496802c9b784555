/*
 * Builds a sentence explanation without an AI service. It computes plain ruby for the sentence and
 * overlays any script-supplied ruby. It then splits the text into chunks wherever a run of
 * punctuation or spaces occurs. Each chunk takes its slice of that ruby for its reading and gets
 * fixed placeholder role and meaning text.
 */
package com.syvotia.core.ai

/** Offline fallback: sentence-level explanation; phrase chunks with empty semantics. */
object OfflineExplainer {

    const val MODEL = "offline"

    fun build(req: ExplainRequest, now: Long = 0L): SentenceExplanation {
        val s = req.sentence
        // Split the sentence into phrases at punctuation and spaces (works without AI).
        val chunks = ArrayList<SemanticChunk>()
        var i = 0
        val plainRuby = RubyBuilder.plainRuns(s, 0)
        val ruby = RubyBuilder.overlayScriptRuby(s, plainRuby, req.scriptRuby)
        while (i < s.length) {
            while (i < s.length && JapaneseText.isPunctuationOrSpace(s.codePointAt(i))) {
                // Advances by code point, so a surrogate pair moves i by two chars and substring
                // never splits it.
                i += Character.charCount(s.codePointAt(i))
            }
            val start = i
            while (i < s.length && !JapaneseText.isPunctuationOrSpace(s.codePointAt(i))) {
                i += Character.charCount(s.codePointAt(i))
            }
            // An empty span appears when the sentence ends in separators, and is skipped; if 、 and
            // 。 count as punctuation, "はい、そう。" yields c0 at 0..2 and c1 at 3..5.
            if (i > start) {
                val surface = s.substring(start, i)
                val itemRuby = RubyBuilder.sliceRuby(ruby, CharSpan(start, i))
                chunks += SemanticChunk(
                    id = "c${chunks.size}",
                    span = CharSpan(start, i),
                    alignment = SpanAlignment.EXACT,
                    surface = surface,
                    reading = itemRuby.joinToString("") { it.ruby ?: it.base },
                    ruby = itemRuby,
                    textbookForm = surface,
                    role = "离线分段 Offline phrase",
                    meaning = "配置 AI 服务后可查看逐词解析",
                )
            }
        }
        // The id takes 16 hex chars of the sentence's SHA-256, so equal sentences get equal ids; a
        // null or blank official translation falls back to the offline notice.
        return SentenceExplanation(
            id = "offline_" + ExplainCache.sha256Hex(s).take(16),
            sentence = s,
            ruby = ruby,
            translation = req.officialCnTranslation?.takeIf { it.isNotBlank() }
                ?: "（离线模式：尚未配置 AI 服务）",
            officialCnTranslation = req.officialCnTranslation,
            chunks = chunks,
            speakerJp = req.speakerJp,
            speakerCn = req.speakerCn,
            // Marks the result as an offline (non-AI) explanation.
            model = MODEL,
            promptVersion = PROMPT_VERSION,
            createdAt = now,
        )
    }
}
