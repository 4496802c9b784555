/*
 * Converts one sentence's analysis between the engine's full SentenceExplanation and a compact
 * packed record. fromExplanation shrinks it: ruby runs overlapping valid script ruby are left out,
 * chunk readings become mode codes, fields equal to something derivable are blanked, and chunk ids
 * become list indices. toExplanation reverses this. It first checks the sentence length and
 * hash64, then validates every span before any substring is taken. It then rebuilds ruby and
 * regenerates sequential "c", "v" and "g" ids, filling the blanked fields back in from the
 * sentence text.
 */
package com.syvotia.core.ai

import java.security.NoSuchAlgorithmException

/**
 * One sentence's compact analysis. Spans are char offsets into the sentence.
 */
public data class PackEntry(
    /** [OfflineAiPack.hash64] of the sentence — the lookup key. */
    public val sentenceHash: Long,
    /** Char length of the sentence — checked before the hash. */
    public val sentenceLength: Int,
    public val translation: String,
    public val literalTranslation: String? = null,
    /** Prebuilt note on the official translation, or null. */
    public val officialTranslationNote: String? = null,
    /** [OfflineAiPack.noteScopeHash] of the official CN translation [officialTranslationNote] was
     *  written against; 0 means the note applies to any request. On a mismatch the note is dropped. */
    public val noteCnHash: Int = 0,
    public val register: RegisterTag? = null,
    public val tone: String? = null,
    public val ruby: List<PackRuby> = emptyList(),
    public val chunks: List<PackChunk> = emptyList(),
    public val grammar: List<PackGrammar> = emptyList(),
) {
    /** Every span is in bounds and ordered, and every grammar chunk index exists. */
    public fun spansValidFor(len: Int): Boolean {
        // Requires 0 <= s <= e <= len, so for len 5 the span (2,5) passes while (3,2) or (4,6)
        // fail; ruby runs are further rejected when empty.
        fun ok(s: Int, e: Int) = s in 0..e && e <= len
        for (r in ruby) if (!ok(r.start, r.end) || r.start == r.end) return false
        for (c in chunks) {
            if (!ok(c.start, c.end)) return false
            for (v in c.vocab) if (!ok(v.start, v.end)) return false
        }
        // Expansion turns each grammar index into the id "c" plus that index, so an index outside
        // chunks would name a chunk that does not exist.
        for (g in grammar) for (ci in g.chunkIndices) if (ci !in chunks.indices) return false
        return true
    }

    /** Expand to the engine's [SentenceExplanation]; null if the request diverges (wrong/corrupt record). */
    @Throws(NoSuchAlgorithmException::class)
    public fun toExplanation(
        req: ExplainRequest,
        id: String,
        model: String,
        promptVersion: String,
        createdAt: Long,
    ): SentenceExplanation? {
        val sentence = req.sentence
        // The cheap length comparison runs before hashing; a mismatch on either means this record
        // belongs to a different sentence and yields null.
        if (sentence.length != sentenceLength || OfflineAiPack.hash64(sentence) != sentenceHash) return null
        // This must pass before the substring calls below, which would otherwise throw on
        // out-of-range offsets.
        if (!spansValidFor(sentence.length)) return null
        // Rebuild ruby tokens from the packed runs (skipping overlapping runs, filling gaps
        // with plain runs), then overlay the request's script ruby.
        val ruby1 = run {
            val tokens = ArrayList<RubyToken>()
            var i = 0
            // i is the end of the last emitted token. For a 6-char sentence with runs
            // (1,3),(2,4),(4,5): plain 0..1, run 1..3, (2,4) skipped since 2 < 3, plain 3..4, run
            // 4..5, then plain 5..6 added after the loop.
            for (r in ruby.sortedBy { it.start }) {
                if (r.start < i) continue
                if (r.start > i) tokens += RubyBuilder.plainRuns(sentence.substring(i, r.start), i)
                tokens += RubyToken(sentence.substring(r.start, r.end), r.reading, CharSpan(r.start, r.end))
                i = r.end
            }
            if (i < sentence.length) tokens += RubyBuilder.plainRuns(sentence.substring(i), i)
            // Script ruby is applied after the packed runs because fromExplanation left out runs
            // overlapping it.
            RubyBuilder.overlayScriptRuby(sentence, tokens, req.scriptRuby)
        }
        // Vocab: every chunk's vocabIds resolve into this list.
        val vocab = ArrayList<VocabEntry>()
        // Chunk ids are "c" plus the list position, which is what makes the packed grammar indices
        // resolvable.
        val chunks1 = chunks.mapIndexed { ci, c ->
            val chunkSpan = CharSpan(c.start, c.end)
            // Unaligned chunks carry their surface explicitly; aligned ones take it from the
            // sentence at their span.
            val csurf = if (c.alignment == SpanAlignment.UNALIGNED) {
                c.unalignedSurface
            } else {
                sentence.substring(c.start, c.end)
            }
            // Mode 1 means the reading equals the surface, mode 2 means it is the surface
            // converted to hiragana, and anything else uses the stored reading; these are the
            // codes chosen in fromExplanation.
            val creading = when (c.readingMode) {
                1 -> csurf
                2 -> JapaneseText.katakanaToHiragana(csurf)
                else -> c.reading
            }
            val vids = c.vocab.map { v ->
                val vsurf = if (v.alignment == SpanAlignment.UNALIGNED) {
                    v.unalignedSurface
                } else {
                    sentence.substring(v.start, v.end)
                }
                // An empty packed lemma means the lemma equalled the surface when packed.
                val lemma = v.lemma.ifEmpty { vsurf }
                // Vocab ids count up across all chunks in order, so the first chunk's two words
                // become v0 and v1 and the next chunk starts at v2.
                val vid = "v${vocab.size}"
                vocab.add(
                    VocabEntry(
                        id = vid,
                        span = CharSpan(v.start, v.end),
                        alignment = v.alignment,
                        surface = vsurf,
                        lemma = lemma,
                        lemmaReading = v.lemmaReading,
                        lemmaRuby = RubyBuilder.computeWordRuby(lemma, v.lemmaReading),
                        partOfSpeech = v.pos,
                        meaning = v.meaning,
                        conjugation = v.conjugation,
                        jlpt = v.jlpt,
                        pitchAccent = v.pitchAccent,
                        notes = v.notes,
                    ),
                )
                vid
            }
            // An empty textbookDiff means the textbook form was the surface itself.
            SemanticChunk(
                id = "c$ci",
                span = chunkSpan,
                alignment = c.alignment,
                surface = csurf,
                reading = creading,
                ruby = RubyBuilder.sliceRuby(ruby1, chunkSpan),
                textbookForm = c.textbookDiff.ifEmpty { csurf },
                spokenEvolution = c.spokenEvolution,
                role = c.role,
                meaning = c.meaning,
                nuance = c.nuance,
                vocabIds = vids,
            )
        }
        // distinct collapses repeated indices, so indices [1,1,2] give chunkIds c1, c2.
        val grammar1 = grammar.mapIndexed { gi, g ->
            GrammarPoint(
                id = "g$gi",
                pattern = g.pattern,
                chunkIds = g.chunkIndices.map { "c$it" }.distinct(),
                explanation = g.explanation,
                jlpt = g.jlpt,
            )
        }
        // The prebuilt note carries when it is unscoped (hash 0) or when the request's official
        // CN translation hashes to the one it was written against.
        val officialCn = req.officialCnTranslation?.ifBlank { null }
        // A null note never carries. An unscoped note (hash 0) always carries. A scoped note
        // carries only when a non-blank official CN translation was supplied and its noteScopeHash
        // equals noteCnHash.
        val note = if (officialTranslationNote != null &&
            (noteCnHash == 0 || officialCn != null && OfflineAiPack.noteScopeHash(officialCn) == noteCnHash)
        ) {
            officialTranslationNote
        } else null
        // id, model, promptVersion, createdAt, speakers and the official CN translation come from
        // the caller and request, not from the packed record.
        return SentenceExplanation(
            id = id,
            sentence = sentence,
            ruby = ruby1,
            translation = translation,
            literalTranslation = literalTranslation,
            officialCnTranslation = officialCn,
            officialTranslationNote = note,
            chunks = chunks1,
            vocab = vocab,
            grammar = grammar1,
            register = register,
            tone = tone,
            speakerJp = req.speakerJp,
            speakerCn = req.speakerCn,
            model = model,
            promptVersion = promptVersion,
            createdAt = createdAt,
        )
    }

    /**
     * Produces entries that toExplanation can expand again for the same sentence.
     */
    public companion object {
        /**
         * Compact a [SentenceExplanation] into an entry. Ruby runs overlapping the request's
         * script ruby are left out; expansion overlays the script ruby again.
         */
        public fun fromExplanation(expl: SentenceExplanation, req: ExplainRequest, noteCnHash: Int = 0): PackEntry {
            val sentence = expl.sentence
            // Kanji ruby runs that don't overlap valid script-derived ruby.
            val scriptSpans = req.scriptRuby.filter { it.span.start >= 0 && it.span.end <= sentence.length && it.span.end > it.span.start }
            // A run is kept only if it has a reading, contains kanji, is non-empty and shares no
            // character with a script span. The half-open test treats (1,3) and (3,5) as not
            // overlapping.
            val runs = expl.ruby.filter { t ->
                t.ruby != null && JapaneseText.hasKanji(t.base) && !t.span.isEmpty &&
                    scriptSpans.none { s -> s.span.start < t.span.end && t.span.start < s.span.end }
            }.map { PackRuby(it.span.start, it.span.end, it.ruby!!) }
            // vocabIds with no matching entry are dropped by mapNotNull rather than failing.
            val vocabById = expl.vocab.associateBy { it.id }
            val chunkIndexById = expl.chunks.mapIndexed { i, c -> c.id to i }.toMap()
            val pChunks = expl.chunks.map { c ->
                val surf = c.surface
                // Mode 1 is tested first, so a surface already in hiragana, which also equals its
                // own hiragana conversion, gets mode 1.
                val readingMode = when {
                    c.reading == surf -> 1
                    c.reading == JapaneseText.katakanaToHiragana(surf) -> 2
                    else -> 0
                }
                PackChunk(
                    start = c.span.start,
                    end = c.span.end,
                    alignment = c.alignment,
                    unalignedSurface = if (c.alignment == SpanAlignment.UNALIGNED) surf else "",
                    readingMode = readingMode,
                    reading = if (readingMode == 0) c.reading else "",
                    textbookDiff = if (c.textbookForm == surf) "" else c.textbookForm,
                    spokenEvolution = c.spokenEvolution,
                    role = c.role,
                    meaning = c.meaning,
                    nuance = c.nuance,
                    vocab = c.vocabIds.mapNotNull { vocabById[it] }.map { v ->
                        PackVocab(
                            start = v.span.start,
                            end = v.span.end,
                            alignment = v.alignment,
                            unalignedSurface = if (v.alignment == SpanAlignment.UNALIGNED) v.surface else "",
                            lemma = if (v.lemma == v.surface) "" else v.lemma,
                            lemmaReading = v.lemmaReading,
                            pos = v.partOfSpeech,
                            meaning = v.meaning,
                            conjugation = v.conjugation,
                            jlpt = v.jlpt,
                            pitchAccent = v.pitchAccent,
                            notes = v.notes,
                        )
                    },
                )
            }
            // Grammar chunk ids not found among the chunks are silently dropped from chunkIndices.
            val pGrammar = expl.grammar.map { g ->
                PackGrammar(
                    pattern = g.pattern,
                    chunkIndices = g.chunkIds.mapNotNull { chunkIndexById[it] }.toIntArray(),
                    explanation = g.explanation,
                    jlpt = g.jlpt,
                )
            }
            // noteCnHash is stored only alongside a note; without one it is forced to 0.
            return PackEntry(
                sentenceHash = OfflineAiPack.hash64(sentence),
                sentenceLength = sentence.length,
                translation = expl.translation,
                literalTranslation = expl.literalTranslation,
                officialTranslationNote = expl.officialTranslationNote,
                noteCnHash = if (expl.officialTranslationNote != null) noteCnHash else 0,
                register = expl.register,
                tone = expl.tone,
                ruby = runs,
                chunks = pChunks,
                grammar = pGrammar,
            )
        }
    }
}
