/*
 * Converts between Gemini wire JSON, model output JSON, the domain explanation types and their
 * stored form. A generate call is shaped by EXPLAIN_RESPONSE_SCHEMA, and parseGenerateResponse
 * extracts its text. parseModelJson and parseRawExplanation turn that text into raw records,
 * defaulting missing or blank fields. toSentenceExplanation then anchors every raw surface to the
 * live sentence, assigns c/v/g ids and builds ruby. Stored explanations come back through
 * decodeExplanation, which repairs ruby gaps on each decode. All of it shares aiJson, so unknown
 * keys are ignored and invalid values coerce to defaults instead of failing.
 */
package com.syvotia.core.ai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * AI 链路 JSON 配置：忽略未知字段、编码默认值、宽松解析、不显式写 null、非法值回落默认。
 */
val aiJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
    // With explicitNulls off, null properties are omitted when encoding, and absent nullable
    // properties decode as null.
    explicitNulls = false
    // A null for a non-null property that has a default, or an unknown enum value, decodes to the
    // default instead of throwing.
    coerceInputValues = true
}

/**
 * Serialization helpers: the structured-output schema, lenient model-JSON parsing,
 * raw → domain normalization (span re-anchoring, character ruby, JLPT etc.), Gemini
 * request/response codecs, HTTP error mapping, and persistence JSON codecs.
 */
public object ExplainJsonCodec {
    private fun str(): JsonObject = buildJsonObject { put("type", "STRING") }

    private fun strings(vararg v: String): JsonArray =
        JsonArray(v.map { JsonPrimitive(it) })

    /**
     * Only base is required, so a model may leave a ruby piece without a reading.
     */
    private fun rubyItems(): JsonObject = buildJsonObject {
        put("type", "ARRAY")
        putJsonObject("items") {
            put("type", "OBJECT")
            putJsonObject("properties") { put("base", str()); put("ruby", str()) }
            put("required", strings("base"))
            put("propertyOrdering", strings("base", "ruby"))
        }
    }

    /** responseSchema for structured model output. */
    public val EXPLAIN_RESPONSE_SCHEMA: JsonObject = buildJsonObject {
        put("type", "OBJECT")
        putJsonObject("properties") {
            put("translation", str())
            put("literalTranslation", str())
            put("officialTranslationNote", str())
            putJsonObject("register") {
                put("type", "STRING")
                // The allowed values are the wire strings of every RegisterTag, so adding an enum
                // entry widens the schema automatically, and RegisterTag.parse reads the value
                // back.
                put("enum", JsonArray(RegisterTag.entries.map { JsonPrimitive(it.wire) }))
            }
            put("tone", str())
            put("ruby", rubyItems())
            putJsonObject("chunks") {
                put("type", "ARRAY")
                putJsonObject("items") {
                    put("type", "OBJECT")
                    putJsonObject("properties") {
                        put("surface", str())
                        put("reading", str())
                        put("textbookForm", str())
                        putJsonObject("spokenEvolution") {
                            put("type", "OBJECT")
                            putJsonObject("properties") {
                                put("kind", str())
                                put("derivation", str())
                                // No range is declared for formality, and evolutionFor clamps it
                                // to 0..1 afterwards.
                                putJsonObject("formality") { put("type", "NUMBER") }
                            }
                            put("required", strings("kind", "derivation"))
                            put("propertyOrdering", strings("kind", "derivation", "formality"))
                        }
                        put("role", str())
                        put("meaning", str())
                        put("nuance", str())
                        putJsonObject("vocab") {
                            put("type", "ARRAY")
                            putJsonObject("items") {
                                put("type", "OBJECT")
                                putJsonObject("properties") {
                                    put("surface", str())
                                    put("lemma", str())
                                    put("lemmaReading", str())
                                    putJsonObject("partOfSpeech") {
                                        put("type", "STRING")
                                        // Part-of-speech and JLPT enums use the same lists that
                                        // normPartOfSpeech and normJlpt accept, so an allowed
                                        // value always survives parsing.
                                        put("enum", JsonArray(PARTS_OF_SPEECH.map { JsonPrimitive(it) }))
                                    }
                                    put("meaning", str())
                                    put("conjugation", str())
                                    putJsonObject("jlpt") {
                                        put("type", "STRING")
                                        put("enum", JsonArray(JLPT_LEVELS.map { JsonPrimitive(it) }))
                                    }
                                    put("notes", str())
                                }
                                // parseRawExplanation also reads lemmaRuby and pitchAccent, which
                                // this item schema does not declare.
                                put("required", strings("surface", "lemma", "lemmaReading", "partOfSpeech", "meaning"))
                                put(
                                    "propertyOrdering",
                                    strings("surface", "lemma", "lemmaReading", "partOfSpeech", "meaning", "conjugation", "jlpt", "notes")
                                )
                            }
                        }
                    }
                    put("required", strings("surface", "reading", "textbookForm", "role", "meaning", "vocab"))
                    put(
                        "propertyOrdering",
                        strings("surface", "reading", "textbookForm", "spokenEvolution", "role", "meaning", "nuance", "vocab")
                    )
                }
            }
            putJsonObject("grammar") {
                put("type", "ARRAY")
                putJsonObject("items") {
                    put("type", "OBJECT")
                    putJsonObject("properties") {
                        put("pattern", str())
                        putJsonObject("chunkSurfaces") { put("type", "ARRAY"); put("items", str()) }
                        put("explanation", str())
                        putJsonObject("jlpt") {
                            put("type", "STRING")
                            put("enum", JsonArray(JLPT_LEVELS.map { JsonPrimitive(it) }))
                        }
                    }
                    put("required", strings("pattern", "chunkSurfaces", "explanation"))
                    put("propertyOrdering", strings("pattern", "chunkSurfaces", "explanation", "jlpt"))
                }
            }
        }
        // Only translation is enforced by parseRawExplanation, and a missing ruby, chunks or
        // grammar parses as an empty list.
        put("required", strings("translation", "ruby", "chunks", "grammar"))
        put(
            "propertyOrdering",
            strings("translation", "literalTranslation", "officialTranslationNote", "register", "tone", "ruby", "chunks", "grammar")
        )
    }

    // ---------- model JSON parsing ----------

    private val FENCE = Regex("^```(?:json)?\\s*([\\s\\S]*?)\\s*```$", RegexOption.IGNORE_CASE)

    /**
     * Runs of spaces or underscores collapse to one hyphen, so "Proper  Noun" becomes
     * "proper-noun" before the list check.
     */
    private val POS_SEP = Regex("[\\s_]+")

    /** Strict-parse the model output, tolerating markdown fences. */
    public fun parseModelJson(text: String): JsonElement {
        var t = text.trim()
        // The fence pattern is anchored to the whole trimmed text, so only a reply that is
        // entirely one fenced block is unwrapped, and fences inside other text are left as is.
        FENCE.find(t)?.let { t = it.groupValues[1] }
        if (t.isEmpty()) throw AiException(AiErrorCode.INVALID_RESPONSE, "模型返回了空内容 Empty model output")
        return try {
            aiJson.parseToJsonElement(t)
        } catch (e: Exception) {
            // The parser message is cut to 120 characters, and the original exception is kept as
            // the cause.
            throw AiException(AiErrorCode.INVALID_RESPONSE, "模型返回了无法解析的 JSON: ${e.message?.take(120)}", e)
        }
    }

    /**
     * JsonNull is itself a JsonPrimitive, so it is filtered out to make an explicit null behave
     * like an absent key.
     */
    private fun primitiveOrNull(el: JsonElement?): JsonPrimitive? =
        (el as? JsonPrimitive)?.takeIf { it !is JsonNull }

    /**
     * Missing, null, object and array values all read as the empty string.
     */
    private fun reqString(obj: JsonObject, k: String): String =
        primitiveOrNull(obj[k])?.contentOrNull ?: ""

    private fun optString(obj: JsonObject, k: String): String? =
        primitiveOrNull(obj[k])?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun optNumber(obj: JsonObject, k: String): Float? {
        val p = primitiveOrNull(obj[k]) ?: return null
        // An unquoted true/false is rejected, while a quoted number such as "3" still parses, and
        // NaN or infinite results become null.
        if (p.booleanOrNull != null && !p.isString) return null
        val n = p.content.trim().toFloatOrNull()
        return if (n == null || n.isNaN() || n.isInfinite()) null else n
    }

    /**
     * Any value that is not an array, including a missing key, yields an empty list.
     */
    private fun array(obj: JsonObject, k: String): List<JsonElement> = (obj[k] as? JsonArray)?.toList() ?: emptyList()

    private fun objects(obj: JsonObject, k: String): List<JsonObject> =
        array(obj, k).filterIsInstance<JsonObject>()

    private fun normJlpt(v: String?): String? {
        // Comparison is case-insensitive after trimming, so " n3 " becomes "N3" when "N3" is
        // listed, and anything else becomes null.
        val t = v?.trim()?.uppercase() ?: return null
        return if (t in JLPT_LEVELS) t else null
    }

    public fun normPartOfSpeech(v: String?): String {
        // Null input and any value not in PARTS_OF_SPEECH both end up as "other".
        val t = v?.trim()?.lowercase()?.replace(POS_SEP, "-") ?: "other"
        return if (t in PARTS_OF_SPEECH) t else "other"
    }

    private fun rubyList(o: JsonObject, k: String): List<RawRuby> =
        objects(o, k).map { RawRuby(base = reqString(it, "base"), ruby = optString(it, "ruby")) }

    /** Leniently extract the raw model JSON into [RawExplanation]. */
    public fun parseRawExplanation(el: JsonElement): RawExplanation {
        val obj = el as? JsonObject
            ?: throw AiException(AiErrorCode.INVALID_RESPONSE, "模型输出不是 JSON 对象 Output is not an object")
        // Translation is checked before any chunk work, so the two !! in the return below cannot
        // fail.
        primitiveOrNull(obj["translation"])?.contentOrNull
            ?: throw AiException(AiErrorCode.INVALID_RESPONSE, "模型输出缺少 translation Missing translation")

        // Non-object items in chunks, vocab and ruby arrays are silently dropped by objects().
        val chunks = objects(obj, "chunks").map { c ->
            val evoO = c["spokenEvolution"] as? JsonObject
            val evo = evoO?.let {
                RawSpokenEvolution(
                    kind = reqString(it, "kind"),
                    derivation = reqString(it, "derivation"),
                    formality = optNumber(it, "formality")
                )
            }
            RawChunk(
                surface = reqString(c, "surface"),
                reading = reqString(c, "reading"),
                textbookForm = reqString(c, "textbookForm"),
                spokenEvolution = evo,
                role = reqString(c, "role"),
                meaning = reqString(c, "meaning"),
                nuance = optString(c, "nuance"),
                vocab = objects(c, "vocab").map { v ->
                    RawVocab(
                        surface = reqString(v, "surface"),
                        lemma = reqString(v, "lemma"),
                        lemmaReading = reqString(v, "lemmaReading"),
                        lemmaRuby = rubyList(v, "lemmaRuby"),
                        partOfSpeech = normPartOfSpeech(optString(v, "partOfSpeech")),
                        meaning = reqString(v, "meaning"),
                        conjugation = optString(v, "conjugation"),
                        jlpt = normJlpt(optString(v, "jlpt")),
                        pitchAccent = optNumber(v, "pitchAccent"),
                        notes = optString(v, "notes")
                    )
                }
            )
        }
        val grammar = objects(obj, "grammar").map { g ->
            RawGrammar(
                pattern = reqString(g, "pattern"),
                chunkSurfaces = array(g, "chunkSurfaces").mapNotNull { primitiveOrNull(it)?.contentOrNull },
                explanation = reqString(g, "explanation"),
                jlpt = normJlpt(optString(g, "jlpt"))
            )
        }
        return RawExplanation(
            translation = primitiveOrNull(obj["translation"])!!.contentOrNull!!,
            literalTranslation = optString(obj, "literalTranslation"),
            officialTranslationNote = optString(obj, "officialTranslationNote"),
            register = RegisterTag.parse(optString(obj, "register")),
            tone = optString(obj, "tone"),
            ruby = rubyList(obj, "ruby"),
            chunks = chunks,
            grammar = grammar
        )
    }

    /**
     * Builds a chunk's spoken-evolution sense. Returns null when both `kind` and
     * `derivation` are blank, or when the chunk surface normalizes to its textbook form;
     * otherwise keeps the sense with formality clamped to [0, 1].
     */
    private fun evolutionFor(
        surface: String,
        textbookForm: String,
        raw: RawSpokenEvolution?
    ): SpokenEvolution? {
        if (raw == null || (raw.kind.isBlank() && raw.derivation.isBlank())) return null
        // Compared after JapaneseText.normalise, so a chunk whose surface equals its textbook form
        // carries no evolution even if the model supplied one.
        if (JapaneseText.normalise(surface) == JapaneseText.normalise(textbookForm)) return null
        return SpokenEvolution(
            kind = raw.kind,
            derivation = raw.derivation,
            formality = raw.formality?.coerceIn(0f, 1f)
        )
    }

    /** Resolve model-quoted chunk surfaces back to stable chunk ids: exact, then normalized, then containment. */
    private fun resolveChunkIds(surfaces: List<String>, chunks: List<SemanticChunk>): List<String> {
        // Ids are de-duplicated in first-seen order, so two quoted surfaces resolving to one chunk
        // yield a single id, and a surface matching nothing adds nothing.
        val out = mutableListOf<String>()
        fun add(chunk: SemanticChunk?) {
            if (chunk != null && chunk.id !in out) out.add(chunk.id)
        }
        for (surface in surfaces) {
            if (surface.isEmpty()) continue
            val s = JapaneseText.normalise(surface)
            // An exact raw match is tried before any normalisation.
            val exact = chunks.firstOrNull { it.surface == surface }
            if (exact != null) { add(exact); continue }
            // Fallback order is normalised equality first, then containment in either direction
            // between non-empty normalised surfaces. The first chunk in list order wins each step,
            // so a quoted "食べ" can resolve to a chunk "食べた".
            val loose = chunks.firstOrNull { JapaneseText.normalise(it.surface) == s }
                ?: if (s.isNotEmpty()) {
                    chunks.firstOrNull { c ->
                        val n = JapaneseText.normalise(c.surface)
                        n.isNotEmpty() && (n.contains(s) || s.contains(n))
                    }
                } else null
            add(loose)
        }
        return out
    }

    /**
     * Build sentence reading spans for one vocab entry. Nothing is emitted for an unaligned
     * or empty span, a blank reading, or a surface without kanji. When the surface equals
     * the lemma, the whole lemma reading covers the span; otherwise only `lemmaRuby` pieces
     * within the prefix shared by lemma and surface are emitted, offset into the sentence.
     */
    private fun vocabReadingSpansFor(
        vSpan: CharSpan,
        vAlignment: SpanAlignment,
        vSurface: String,
        lemma: String,
        lemmaReading: String,
        lemmaRuby: List<RubyToken>
    ): List<RubyReadingSpan> {
        // Unaligned spans carry no sentence position, so no reading can be placed for them.
        if (vAlignment == SpanAlignment.UNALIGNED || vSpan.isEmpty) return emptyList()
        if (lemmaReading.isBlank() || !JapaneseText.hasKanji(vSurface)) return emptyList()
        // Whole-word case: when surface and lemma normalise to the same text, the full lemma
        // reading covers the entire vocab span.
        if (JapaneseText.normalise(vSurface) == JapaneseText.normalise(lemma)) {
            return listOf(RubyReadingSpan(span = vSpan, reading = lemmaReading, alignment = vAlignment))
        }
        // The lemma 来る contributes no per-piece ruby to a differing surface.
        if (lemma == "来る") return emptyList()
        // Keep only ruby pieces whose lemma prefix is identical to the surface prefix.
        val pieces = lemmaRuby.filter {
            // Example: lemma 食べる and surface 食べた share the prefix 食, so a piece at 0..1 with ruby
            // た passes, while a piece ending past the shared prefix, or one without ruby, is
            // dropped.
            val endL = it.span.end
            it.ruby != null && endL <= lemma.length && endL <= vSurface.length &&
                lemma.substring(0, endL) == vSurface.substring(0, endL)
        }
        return pieces.map { p ->
            val start = vSpan.start + p.span.start
            // Piece spans are lemma-relative, and adding vSpan.start moves them into sentence
            // coordinates, which is valid because the checked prefix is identical in lemma and
            // surface.
            val end = vSpan.start + p.span.end
            RubyReadingSpan(span = CharSpan(start, end), reading = p.ruby!!, alignment = vAlignment)
        }
    }

    /**
     * Build a [SentenceExplanation] from a parsed raw model response: align every span to
     * the live sentence so ranges stay authoritative, build stable ids, and assemble all
     * ruby via [RubyBuilder].
     */
    public fun toSentenceExplanation(
        raw: RawExplanation,
        req: ExplainRequest,
        meta: ExplanationMeta
    ): SentenceExplanation {
        val sentence = req.sentence
        // spans and alignment are indexed by chunk position below, so they are used as one entry
        // per chunk surface in input order.
        val chunkAligned = SpanAlign.alignSpans(sentence, raw.chunks.map { it.surface })

        // Pre-pass: collect each chunk's per-sentence reading span and the vocab spans,
        // building real vocab ids, so the filled ruby can be sliced per chunk.
        val chunkReadingSpans = ArrayList<RubyReadingSpan>(raw.chunks.size)
        val vocabReadingSpans = ArrayList<RubyReadingSpan>()
        val vocabEntries = ArrayList<VocabEntry>()
        // Vocab ids come from vocabEntries.size, so they run v0, v1, … across the whole sentence:
        // with two words in the first chunk, the second chunk's first word is v2.
        val chunkVocabIds: List<List<String>> = raw.chunks.mapIndexed { i, chunk ->
            val cSpan = chunkAligned.spans[i]
            val cAlignment = chunkAligned.alignment[i]
            chunkReadingSpans.add(RubyReadingSpan(span = cSpan, reading = chunk.reading, alignment = cAlignment))
            val chunkSurface = sentence.substring(cSpan.start, cSpan.end)
            // Vocab are aligned within the chunk's own sentence text, so their local spans are
            // shifted by cSpan.start to get sentence positions.
            val vocabAligned = SpanAlign.alignSpans(chunkSurface, chunk.vocab.map { it.surface })
            chunk.vocab.mapIndexed { j, v ->
                val lAlignment = vocabAligned.alignment[j]
                val lLocal = vocabAligned.spans[j]
                // An unaligned chunk marks every vocab inside it unaligned, whatever their local
                // alignment says.
                val lAligned = if (cAlignment == SpanAlignment.UNALIGNED)
                    SpanAlignment.UNALIGNED else lAlignment
                val lSpan = CharSpan(cSpan.start + lLocal.start, cSpan.start + lLocal.end)
                // Aligned vocab take their surface from the sentence text, while unaligned ones
                // keep the model's surface.
                val lSurface = if (lAligned == SpanAlignment.UNALIGNED) v.surface
                else sentence.substring(lSpan.start, lSpan.end)
                val lid = "v${vocabEntries.size}"
                val vLemma = v.lemma.ifBlank { v.surface }
                // Model lemma pieces are built into ruby and then normalised against a reading
                // span covering the whole lemma; without pieces, word ruby is computed from lemma
                // and reading alone.
                val lLemmaRuby = if (v.lemmaRuby.isNotEmpty()) {
                    val base = RubyBuilder.buildRuby(vLemma, v.lemmaRuby.map { RubyBuilder.RawRuby(it.base, it.ruby) })
                    RubyBuilder.normalizeJukujikunRuby(vLemma, base, listOf(RubyReadingSpan(CharSpan(0, vLemma.length), v.lemmaReading)))
                } else RubyBuilder.computeWordRuby(vLemma, v.lemmaReading)
                // Sentence-level reading spans for this vocab, offset into the sentence.
                vocabReadingSpans += vocabReadingSpansFor(lSpan, lAligned, lSurface, vLemma, v.lemmaReading, lLemmaRuby)
                vocabEntries.add(
                    VocabEntry(
                        id = lid,
                        span = lSpan,
                        alignment = lAligned,
                        surface = lSurface,
                        lemma = vLemma,
                        lemmaReading = v.lemmaReading,
                        lemmaRuby = lLemmaRuby,
                        partOfSpeech = v.partOfSpeech,
                        meaning = v.meaning,
                        conjugation = v.conjugation,
                        jlpt = v.jlpt,
                        pitchAccent = v.pitchAccent?.toInt(),
                        notes = v.notes
                    )
                )
                lid
            }
        }

        val rawRuby = raw.ruby.map { RubyBuilder.RawRuby(it.base, it.ruby) }
        val built = RubyBuilder.buildRuby(sentence, rawRuby)
        // Fill ruby gaps from chunk and vocab readings, then overlay the requested script ruby.
        val backfilled = RubyBuilder.backfillAndNormalizeRuby(sentence, built, chunkReadingSpans, vocabReadingSpans)
        val finalRuby = RubyBuilder.overlayScriptRuby(sentence, backfilled, req.scriptRuby)

        // Chunks are built only after finalRuby exists, because each aligned or unaligned chunk
        // slices its ruby from it by span.
        val chunks = raw.chunks.mapIndexed { i, chunk ->
            val cSpan = chunkAligned.spans[i]
            val cAlignment = chunkAligned.alignment[i]
            // As with vocab, the surface comes from the sentence when aligned and from the model
            // otherwise.
            val cSurface = if (cAlignment == SpanAlignment.UNALIGNED) chunk.surface
            else sentence.substring(cSpan.start, cSpan.end)
            // A blank textbookForm falls back to the surface, which then makes evolutionFor return
            // null because the two normalise equal.
            val textbookForm = chunk.textbookForm.trim().ifEmpty { cSurface }
            SemanticChunk(
                id = "c$i",
                span = cSpan,
                alignment = cAlignment,
                surface = cSurface,
                reading = chunk.reading,
                ruby = RubyBuilder.sliceRuby(finalRuby, cSpan),
                textbookForm = textbookForm,
                spokenEvolution = evolutionFor(cSurface, textbookForm, chunk.spokenEvolution),
                role = chunk.role,
                meaning = chunk.meaning,
                nuance = chunk.nuance,
                vocabIds = chunkVocabIds[i]
            )
        }
        // Grammar is resolved against the finished chunks, so chunkIds refer to the c0, c1, … ids
        // assigned above.
        val grammar = raw.grammar.mapIndexed { i, g ->
            GrammarPoint(
                id = "g$i",
                pattern = g.pattern,
                chunkIds = resolveChunkIds(g.chunkSurfaces, chunks),
                explanation = g.explanation,
                jlpt = g.jlpt
            )
        }

        // A blank official translation is stored as null, while a non-blank one is kept untrimmed.
        val officialTranslation = req.officialCnTranslation?.takeIf { it.isNotBlank() }
        return SentenceExplanation(
            id = meta.id,
            sentence = sentence,
            ruby = finalRuby,
            translation = raw.translation,
            literalTranslation = raw.literalTranslation,
            officialCnTranslation = officialTranslation,
            officialTranslationNote = raw.officialTranslationNote,
            chunks = chunks,
            vocab = vocabEntries,
            grammar = grammar,
            register = raw.register,
            tone = raw.tone,
            speakerJp = req.speakerJp,
            speakerCn = req.speakerCn,
            model = meta.model,
            promptVersion = meta.promptVersion,
            createdAt = meta.now,
            fromCache = meta.fromCache,
            usage = meta.usage
        )
    }

    // ---------- Gemini wire codecs ----------

    /** Serialize one `generateContent` request body; an empty generation config is omitted. */
    public fun buildGenerateBody(req: GeminiRequest): String {
        val root = buildJsonObject {
            putJsonArray("contents") {
                req.contents.forEach { content ->
                    add(buildJsonObject {
                        put("role", content.role)
                        // Each content becomes a single text part under its role.
                        putJsonArray("parts") { add(buildJsonObject { put("text", content.text) }) }
                    })
                }
            }
            // A null or empty system instruction omits the systemInstruction key entirely.
            if (!req.systemInstruction.isNullOrEmpty()) {
                putJsonObject("systemInstruction") {
                    putJsonArray("parts") { add(buildJsonObject { put("text", req.systemInstruction) }) }
                }
            }
            val generationConfig = buildJsonObject {
                req.temperature?.let { put("temperature", it) }
                req.maxOutputTokens?.let { put("maxOutputTokens", it) }
                req.responseMimeType?.let { put("responseMimeType", it) }
                req.responseSchema?.let { put("responseSchema", it) }
                // A negative thinkingBudget omits thinkingConfig, while 0 is sent as is.
                req.thinkingBudget?.takeIf { it >= 0 }?.let { budget ->
                    putJsonObject("thinkingConfig") { put("thinkingBudget", budget) }
                }
            }
            // If every generation setting is null or skipped, the generationConfig key is left
            // out.
            if (generationConfig.isNotEmpty()) put("generationConfig", generationConfig)
        }
        return root.toString()
    }

    /** Parse a generate response, concatenating the first candidate's non-thought text parts. */
    public fun parseGenerateResponse(body: String, requestedModel: String): GeminiResponse {
        // A parse failure and a non-object root both end in the same INVALID_RESPONSE error
        // quoting the body's first 120 characters.
        val root = try {
            aiJson.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: throw AiException(AiErrorCode.INVALID_RESPONSE, "Gemini 返回了非 JSON 内容 Non-JSON body: ${body.take(120)}")

        val promptFeedback = root["promptFeedback"] as? JsonObject
        // A blank blockReason reads as null through optString and does not block.
        val block = promptFeedback?.let { optString(it, "blockReason") }
        if (block != null) throw AiException(AiErrorCode.SAFETY, "Prompt blocked: $block")

        val candidates = objects(root, "candidates")
        val candidate = candidates.firstOrNull()
            ?: throw AiException(AiErrorCode.INVALID_RESPONSE, "Gemini 未返回候选结果 No candidates")
        val content = candidate["content"] as? JsonObject
        val parts = content?.let { objects(it, "parts") } ?: emptyList()
        // Parts flagged thought:true are dropped, and the remaining texts are joined with no
        // separator, so a candidate without content yields empty text.
        val text = parts.filter { primitiveOrNull(it["thought"])?.booleanOrNull != true }
            .mapNotNull { primitiveOrNull(it["text"])?.contentOrNull }
            .joinToString("")

        val finishReason = optString(candidate, "finishReason")
        // A safety finish reason raises only when no text survived; non-empty text is returned
        // together with that finishReason.
        if (finishReason != null && finishReason in SAFETY_REASONS && text.isEmpty()) {
            throw AiException(AiErrorCode.SAFETY, "Response blocked: $finishReason")
        }

        val usageMeta = root["usageMetadata"] as? JsonObject
        // Thought tokens are counted into outputTokens, so 120 candidate tokens plus 30 thought
        // tokens give 150. Missing counts become 0, except cachedTokens, which stays null.
        val usage = usageMeta?.let {
            TokenUsage(
                promptTokens = optNumber(it, "promptTokenCount")?.toInt() ?: 0,
                outputTokens = (optNumber(it, "candidatesTokenCount")?.toInt() ?: 0) +
                    (optNumber(it, "thoughtsTokenCount")?.toInt() ?: 0),
                cachedTokens = optNumber(it, "cachedContentTokenCount")?.toInt()
            )
        }
        // The server-reported model version is preferred over the requested model name.
        val model = optString(root, "modelVersion") ?: requestedModel
        return GeminiResponse(text = text, model = model, finishReason = finishReason, usage = usage)
    }

    /** Extract the body's `error.message`, falling back to a truncated body. */
    public fun extractErrorMessage(body: String, status: Int): String {
        val fromJson = runCatching {
            val root = aiJson.parseToJsonElement(body)
            // Accepts either an error object or an array whose first element holds it, and an
            // empty array reads as JsonNull.
            val obj = if (root is JsonArray) root.firstOrNull() ?: JsonNull else root
            (obj as? JsonObject)?.get("error")?.let { it as? JsonObject }?.let { optString(it, "message") }
        }.getOrNull()
        if (!fromJson.isNullOrBlank()) return fromJson
        // With no usable JSON message, the first 300 characters of the body are returned, or "HTTP
        // status" when that excerpt is blank.
        val excerpt = body.take(300)
        return if (excerpt.isBlank()) "HTTP $status" else excerpt
    }

    private val SAFETY_REASONS = setOf(
        "SAFETY", "PROHIBITED_CONTENT", "BLOCKLIST", "SPII", "RECITATION", "IMAGE_SAFETY"
    )

    /** Map an HTTP status + body to a structured [AiErrorCode]. */
    public fun mapHttpError(status: Int, body: String): AiErrorCode = when {
        // Order matters: a 400 whose body matches AUTH_400 maps to AUTH before the generic 400
        // case. Every status not listed, including 500 and 503, maps to NETWORK.
        status == 401 || status == 403 -> AiErrorCode.AUTH
        status == 429 -> AiErrorCode.QUOTA
        status == 400 && AUTH_400.containsMatchIn(body) -> AiErrorCode.AUTH
        status == 400 -> AiErrorCode.INVALID_ARGUMENT
        status == 404 -> AiErrorCode.NOT_FOUND
        status == 408 || status == 504 -> AiErrorCode.TIMEOUT
        else -> AiErrorCode.NETWORK
    }

    private val AUTH_400 = Regex("API_KEY_INVALID|API key not valid|UNAUTHENTICATED", RegexOption.IGNORE_CASE)

    // ---------- persistence codecs ----------

    /**
     * Repair a decoded cached explanation: vocab whose kanji lemma has a reading but no
     * ruby gets its word ruby recomputed, and sentence ruby with unread kanji is backfilled
     * from the chunk and vocab reading spans. Explanations from the "offline" model are
     * returned unchanged, as is anything that needs no repair.
     */
    private fun repairCachedRuby(e: SentenceExplanation): SentenceExplanation {
        // Explanations whose model equals OfflineExplainer.MODEL are returned untouched.
        if (e.model == OfflineExplainer.MODEL) return e
        // An empty lemmaRuby also counts as a gap, since all() is true on an empty list.
        val vocabGap = e.vocab.any {
            com.syvotia.core.ai.JapaneseText.hasKanji(it.lemma) && it.lemmaReading.isNotBlank() &&
                it.lemmaRuby.all { r -> r.ruby == null }
        }
        val sentenceGap = e.ruby.any { it.ruby == null && com.syvotia.core.ai.JapaneseText.hasKanji(it.base) }
        if (!vocabGap && !sentenceGap) return e
        val vocab = if (!vocabGap) e.vocab else e.vocab.map { v ->
            if (com.syvotia.core.ai.JapaneseText.hasKanji(v.lemma) && v.lemmaReading.isNotBlank() &&
                v.lemmaRuby.all { it.ruby == null }
            ) {
                v.copy(lemmaRuby = com.syvotia.core.ai.RubyBuilder.computeWordRuby(v.lemma, v.lemmaReading))
            } else v
        }
        // Without a sentence gap, the original instance comes back unless vocab actually changed.
        if (!sentenceGap) return if (vocab == e.vocab) e else e.copy(vocab = vocab)
        // Reading spans are rebuilt from the stored chunks and the repaired vocab, the same inputs
        // toSentenceExplanation backfills from.
        val chunkSpans = e.chunks.map { com.syvotia.core.ai.RubyReadingSpan(it.span, it.reading, it.alignment) }
        val vocabSpans = vocab.flatMap {
            vocabReadingSpansFor(it.span, it.alignment, it.surface, it.lemma, it.lemmaReading, it.lemmaRuby)
        }
        val ruby = com.syvotia.core.ai.RubyBuilder.backfillMissingRuby(e.sentence, e.ruby, chunkSpans + vocabSpans)
        // The original instance is returned when backfilling changed nothing.
        if (ruby == e.ruby && vocab == e.vocab) return e
        // Only aligned chunks are re-sliced, so unaligned chunks keep their stored ruby.
        val chunks = if (ruby == e.ruby) e.chunks else e.chunks.map { c ->
            if (c.alignment != com.syvotia.core.ai.SpanAlignment.UNALIGNED) c.copy(ruby = com.syvotia.core.ai.RubyBuilder.sliceRuby(ruby, c.span)) else c
        }
        return e.copy(ruby = ruby, chunks = chunks, vocab = vocab)
    }

    public fun encodeExplanation(e: SentenceExplanation): String =
        aiJson.encodeToString(SentenceExplanation.serializer(), e)

    /**
     * The repair runs on every decode, including each disk read in ExplainCache.get, and is not
     * written back by this method.
     */
    public fun decodeExplanation(s: String): SentenceExplanation =
        repairCachedRuby(aiJson.decodeFromString(SentenceExplanation.serializer(), s))

    public fun encodeSettings(s: AiProviderSettings): String =
        aiJson.encodeToString(AiProviderSettings.serializer(), s)

    /** Decode stored settings and normalize their model. */
    public fun decodeSettings(s: String): AiProviderSettings =
        aiJson.decodeFromString(AiProviderSettings.serializer(), s).withNormalizedModel()

    public fun encodeThread(t: List<FollowUpMessage>): String = JsonArray(
        t.map { aiJson.encodeToJsonElement(FollowUpMessage.serializer(), it) }
    ).toString()

    public fun decodeThread(s: String): List<FollowUpMessage> {
        // A root that is not an array yields an empty thread, while malformed JSON text still
        // throws here, which ExplainCache.thread catches.
        val root = aiJson.parseToJsonElement(s) as? JsonArray ?: return emptyList()
        // Each message decodes on its own, so one bad element is dropped instead of losing the
        // whole thread.
        return root.mapNotNull { runCatching { aiJson.decodeFromJsonElement(FollowUpMessage.serializer(), it) }.getOrNull() }
    }
}
