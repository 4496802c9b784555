package com.syvotia.core.ai

/**
 * Span alignment: turns surface forms into character spans within a sentence,
 * and answers "what is at this char" queries over those spans.
 *
 * Align side:
 *    - [alignSpans] locates each surface in order: exact indexOf, then a
 *      punctuation-tolerant FUZZY match, else UNALIGNED (never guessed into
 *      a wrong word). Coverage = fraction of non-punctuation chars inside
 *      some kept span.
 *
 * Query side: tap char → first covering chunk by start; vocab → its chunk's
 * `vocabIds`; grammar → the chunk's grammar points via `chunkIds`.
 *
 * Char offsets are UTF-16 char indices into the sentence string,
 * end-exclusive.
 */
object SpanAlign {

    data class AlignResult(
        val spans: List<CharSpan>,
        val alignment: List<SpanAlignment>,
    )

    /**
     * Locate each surface form in [sentence] in order. Exact (`indexOf`
     * from the cursor) → [SpanAlignment.EXACT]; else a punctuation-
     * tolerant fuzzy match → [SpanAlignment.FUZZY] (coordinates mapped back
     * through [JapaneseText.normaliseWithMap]); else [SpanAlignment.UNALIGNED]
     * (kept, never guessed).
     */
    fun alignSpans(sentence: String, surfaces: List<String>): AlignResult {
        val spans = ArrayList<CharSpan>(surfaces.size)
        val align = ArrayList<SpanAlignment>(surfaces.size)
        var from = 0
        /**
         * Built once per sentence and only when a non-empty surface needs it; every later surface
         * reuses it.
         */
        val norm by lazy { JapaneseText.normaliseWithMap(sentence) }
        for (s in surfaces) {
            if (s.isEmpty()) {
                // An empty surface gets a zero-width span at the cursor and leaves the cursor
                // where it is.
                spans.add(CharSpan(from, from))
                align.add(SpanAlignment.UNALIGNED)
                continue
            }
            val ex = sentence.indexOf(s, from)
            val nOut = JapaneseText.normalise(s)
            // search the normalised haystack at-or-after the cursor, so the
            // two tiers never jump backwards.
            val nStart = norm.map.indexOfFirst { it >= from }.takeIf { it >= 0 }
                ?: norm.text.length
            // A surface that normalises to nothing, such as pure punctuation, can only match
            // exactly.
            val nIdx = if (nOut.isNotEmpty()) norm.text.indexOf(nOut, nStart) else -1
            // Maps the first and last matched normalised chars back to sentence offsets.
            val nSpan = if (nIdx >= 0) CharSpan(norm.map[nIdx], norm.endMap[nIdx + nOut.length - 1]) else null

            if (ex >= 0 && (nSpan == null || ex <= nSpan.start)) {
                // exact — prefer it whenever it starts at-or-before the fuzzy
                // hit; fuzzy wins only if it starts strictly earlier.
                spans.add(CharSpan(ex, ex + s.length))
                align.add(SpanAlignment.EXACT)
                // Advancing past the match keeps spans in order and stops a later surface from
                // reusing these chars.
                from = ex + s.length
            } else if (nSpan != null) {
                spans.add(nSpan)
                align.add(SpanAlignment.FUZZY)
                from = nSpan.end
            } else {
                // The cursor does not move, so the next surface still searches from here.
                spans.add(CharSpan(from, from))
                align.add(SpanAlignment.UNALIGNED)
            }
        }
        return AlignResult(spans, align)
    }

    /** Clamp to the sentence + force monotonic non-overlap. */
    fun clampSpans(spans: List<CharSpan>, length: Int): List<CharSpan> {
        var cursor = 0
        return spans.map { raw ->
            val s = raw.start.coerceIn(0, length)
            val e = raw.end.coerceIn(0, length)
            val ns = maxOf(s, cursor)
            // Example with length 10: (2,5),(3,4) gives (2,5),(5,5); a reversed (6,4) becomes
            // (6,6).
            cursor = maxOf(ns, e)
            CharSpan(ns, cursor)
        }
    }

    /**
     * Precision coverage: fraction of non-punctuation WORD chars that fall
     * inside ≥1 span. 1.0 = every word accounted for; <1 = gaps.
     * Punctuation/whitespace is ignored.
     */
    fun coverage(sentence: String, spans: List<CharSpan>): Float {
        val covered = BooleanArray(sentence.length)
        for (sp in spans) {
            // Parts of a span outside the sentence are ignored.
            for (i in maxOf(0, sp.start) until minOf(sp.end, sentence.length)) covered[i] = true
        }
        var word = 0
        var cov = 0
        var i = 0
        while (i < sentence.length) {
            val cp = sentence.codePointAt(i)
            val n = Character.charCount(cp)
            if (!JapaneseText.isPunctuationOrSpace(cp)) {
                word += n
                // Counted per UTF-16 unit, matching how word is counted, so a surrogate pair
                // weighs 2.
                for (k in 0 until n) if (covered[i + k]) cov++
            }
            i += n
        }
        // A sentence with no word chars counts as fully covered.
        return if (word == 0) 1f else cov.toFloat() / word
    }

    // ─── query side ─────────────────────────────────────────────────────

    /**
     * First covering chunk (by span start) at a char; otherwise the first
     * chunk after it, otherwise the last chunk. Null only when no chunk has
     * a non-empty span.
     */
    fun findChunkAtChar(chunks: List<SemanticChunk>, charIndex: Int): SemanticChunk? {
        // Zero-width spans are dropped, so UNALIGNED chunks are never returned.
        val spanned = chunks.filter { !it.span.isEmpty }.sortedBy { it.span.start }
        if (spanned.isEmpty()) return null
        return spanned.firstOrNull { it.span.contains(charIndex) }
            ?: spanned.firstOrNull { it.span.start > charIndex }
            ?: spanned.last()
    }

    /** Vocab entry covering a char, or null. */
    fun findVocabAtChar(vocab: List<VocabEntry>, charIndex: Int): VocabEntry? =
        vocab.firstOrNull { !it.span.isEmpty && it.span.contains(charIndex) }

    /**
     * The vocab for a chunk: its `vocabIds`, in that order. Fallback when it
     * has none: vocab inside the chunk's span.
     */
    fun findVocabForChunk(chunk: SemanticChunk, vocab: List<VocabEntry>): List<VocabEntry> {
        if (chunk.vocabIds.isNotEmpty()) {
            // With duplicate ids the last entry wins; ids with no entry are dropped below.
            val byId = vocab.associateBy { it.id }
            return chunk.vocabIds.mapNotNull { byId[it] }
        }
        if (chunk.span.isEmpty) return emptyList()
        return vocab.filter {
            // Both ends are inclusive, so a vocab span equal to the chunk's counts.
            !it.span.isEmpty && it.span.start >= chunk.span.start && it.span.end <= chunk.span.end
        }
    }

    /** Grammar points referencing a chunk. */
    fun grammarForChunk(chunk: SemanticChunk, grammar: List<GrammarPoint>): List<GrammarPoint> =
        grammar.filter { chunk.id in it.chunkIds }

    /** True when [charIndex] is punctuation / whitespace or out of bounds. */
    fun isGapCharAt(sentence: String, charIndex: Int): Boolean {
        if (charIndex < 0 || charIndex >= sentence.length) return true
        return JapaneseText.isPunctuationOrSpace(sentence.codePointAt(charIndex))
    }
}
