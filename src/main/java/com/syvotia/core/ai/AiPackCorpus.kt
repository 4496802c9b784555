package com.syvotia.core.ai

import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.script.LscrProgram
import com.syvotia.core.script.ScenarioStore
import com.syvotia.core.text.BilingualTextDecoder
import com.syvotia.core.text.TextLang
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * The corpus side of the offline AI pack tool: reads every scene's message calls out of the
 * script, and converts units and batch output items between their JSONL rows and the pack's
 * [PackEntry].
 *
 * A message call is found without running the script: each statement's pushed values are tracked
 * as the VM pushes them, and a call to a message op whose first argument is a literal text token
 * yields one occurrence, with the speaker last set by a name-tag op in program order.
 */
object AiPackCorpus {

    /** Message ops: first argument the text token, second the line number. */
    private val MESSAGE_OPS = setOf(130, 131, 133)
    /** Name-tag ops: the first argument is the speaker token. */
    private val SPEAKER_OPS = setOf(144, 145, 223, 224)
    /** Clears the name tag with the message window. */
    private const val SPEAKER_CLEAR_OP = 143
    /** Adds a choice option (its text token). */
    private const val CHOICE_OP = 208

    /** Script lines of at least this many chars must never stand verbatim in a pack. */
    private const val LEAK_MIN_CHARS = 12

    /** A line needs an explanation when it holds anything besides punctuation and spaces. */
    fun isLexical(jp: String): Boolean = jp.codePoints().anyMatch { !JapaneseText.isPunctuationOrSpace(it) }

    private fun hasJapanese(text: String): Boolean =
        text.codePoints().anyMatch { JapaneseText.isKana(it) || JapaneseText.isKanji(it) }

    /** One value the static walk saw pushed: a text token, an int literal, or something else. */
    private class Pushed(val token: Int = -1, val int: Int? = null)

    private class SceneCalls {
        /** (token, line number, speaker token) per literal message call, in program order. */
        val messages = ArrayList<Triple<Int, Int, Int>>()
        var messageCalls = 0
        var nonLiteralMessageCalls = 0
        val speakerTokens = LinkedHashSet<Int>()
        val choiceTokens = LinkedHashSet<Int>()
        /** token → op of text arguments to any other call. */
        val otherTokens = LinkedHashMap<Int, Int>()
        val referenced = HashSet<Int>()
    }

    private fun walk(program: LscrProgram, store: ScenarioStore): SceneCalls {
        val out = SceneCalls()
        val w = program.words
        val stack = ArrayList<Pushed>()
        var speaker = -1
        var i = program.headerBytes / 4
        while (i < w.size) {
            when (w[i]) {
                0 -> {
                    stack.clear()
                    i += LscrProgram.controlLength(w, i)
                }
                1, 2 -> { stack += Pushed(); i += 2 }
                3 -> {
                    val t = w.getOrElse(i + 1) { -1 }
                    stack += Pushed(token = t)
                    out.referenced += t
                    i += 2
                }
                4 -> {
                    val op = w.getOrElse(i + 1) { -1 }
                    i += 2
                    // The VM takes the spec's argc values off the top of the stack, or all of them
                    // without a spec.
                    val take = minOf(store.functions[op]?.argc ?: stack.size, stack.size)
                    val args = stack.subList(stack.size - take, stack.size).toList()
                    repeat(take) { stack.removeAt(stack.size - 1) }
                    val first = args.getOrNull(0)?.token ?: -1
                    when (op) {
                        in MESSAGE_OPS -> {
                            out.messageCalls++
                            if (first >= 0) out.messages += Triple(first, args.getOrNull(1)?.int ?: -1, speaker)
                            else out.nonLiteralMessageCalls++
                        }
                        in SPEAKER_OPS -> {
                            speaker = first
                            if (first >= 0) out.speakerTokens += first
                        }
                        SPEAKER_CLEAR_OP -> speaker = -1
                        CHOICE_OP -> if (first >= 0) out.choiceTokens += first
                        else -> for (a in args) if (a.token >= 0) out.otherTokens.putIfAbsent(a.token, op)
                    }
                    stack += Pushed()
                }
                5 -> {
                    val kind = w.getOrElse(i + 1) { 3 }
                    stack += if (kind == 4) Pushed() else Pushed(int = w.getOrElse(i + 2) { 0 })
                    i += 3
                }
                6 -> {
                    when (w.getOrElse(i + 1) { 30 }) {
                        30 -> stack.clear()
                        // Unary minus and not replace one value; every other operator two.
                        23, 24 -> if (stack.isNotEmpty()) stack[stack.size - 1] = Pushed()
                        else -> {
                            repeat(minOf(2, stack.size)) { stack.removeAt(stack.size - 1) }
                            stack += Pushed()
                        }
                    }
                    i += 2
                }
                else -> i++
            }
        }
        return out
    }

    /** Walks every scene of [assets] and returns its message occurrences and the audit counts. */
    fun extract(assets: Wa2Assets): CorpusExtraction {
        val store = ScenarioStore(assets)
        val decoder = BilingualTextDecoder()
        val occurrences = ArrayList<CorpusOccurrence>()
        var scenes = 0
        var tokens = 0
        var messageCalls = 0
        var nonLiteral = 0
        var messageTokens = 0
        var speakerOnly = 0
        var choiceTokens = 0
        var otherTokens = 0
        val otherJapanese = ArrayList<String>()
        val unreferenced = LinkedHashMap<String, Int>()
        for (name in store.sceneNames) {
            val scene = store.scene(name) ?: continue
            scenes++
            tokens += scene.jp.size
            val calls = walk(scene.program, store)
            messageCalls += calls.messageCalls
            nonLiteral += calls.nonLiteralMessageCalls
            val seen = HashSet<Int>()
            val context = ArrayList<String>()
            for ((token, lineNo, speakerToken) in calls.messages) {
                // The pack holds one entry per (scene, token); a repeated call adds nothing.
                if (!seen.add(token)) continue
                val sentence = JpSentence.fromRich(scene.jp.rich(token), decoder)
                if (sentence.text.isEmpty()) continue
                val speakerJp = if (speakerToken >= 0) JpSentence.speaker(scene.jp.rich(speakerToken), decoder, TextLang.JP) else null
                val speakerCn = if (speakerToken >= 0) JpSentence.speaker(scene.cn?.rich(speakerToken), decoder, TextLang.CN) else null
                occurrences += CorpusOccurrence(
                    scene = scene.name,
                    token = token,
                    order = seen.size - 1,
                    lineNo = lineNo,
                    speakerToken = speakerToken,
                    speakerJp = speakerJp,
                    speakerCn = speakerCn,
                    jp = sentence.text,
                    cn = JpSentence.officialCn(scene.cn?.rich(token), decoder),
                    scriptRuby = sentence.scriptRuby,
                    context = context.takeLast(MAX_CONTEXT_LINES),
                )
                context += formatContextLine(speakerJp, sentence.text)
            }
            messageTokens += seen.size
            speakerOnly += calls.speakerTokens.count { it !in seen }
            choiceTokens += calls.choiceTokens.size
            val other = calls.otherTokens.filterKeys { it !in seen && it !in calls.speakerTokens && it !in calls.choiceTokens }
            otherTokens += other.size
            for ((token, op) in other) {
                val text = decoder.toPlain(scene.jp.rich(token), TextLang.JP).replace('\n', ' ').replace('\t', ' ')
                if (hasJapanese(text)) otherJapanese += "${scene.name}\t$token\t$op\t$text"
            }
            for (token in 0 until scene.jp.size) {
                if (token in calls.referenced) continue
                val text = decoder.toPlain(scene.jp.rich(token), TextLang.JP).replace('\n', ' ').replace('\t', ' ').trim()
                if (hasJapanese(text)) unreferenced.merge(text, 1, Int::plus)
            }
        }
        val audit = CorpusAudit(
            scenes = scenes,
            tokens = tokens,
            messageCalls = messageCalls,
            nonLiteralMessageCalls = nonLiteral,
            messageTokens = messageTokens,
            speakerOnlyTokens = speakerOnly,
            choiceTokens = choiceTokens,
            otherTextTokens = otherTokens,
            unreferencedJapaneseTokens = unreferenced.entries.sortedByDescending { it.value }.map { it.key to it.value },
            otherJapaneseTokens = otherJapanese,
        )
        return CorpusExtraction(occurrences, audit)
    }

    /** Script ruby as `[{"s":start,"e":end,"r":reading}, …]`. */
    fun scriptRubyJson(ruby: List<ScriptRuby>): JsonElement = buildJsonArray {
        for (r in ruby) add(buildJsonObject { put("s", r.span.start); put("e", r.span.end); put("r", r.reading) })
    }

    private fun parseScriptRuby(el: JsonElement?): List<ScriptRuby> =
        (el as? JsonArray)?.filterIsInstance<JsonObject>()?.mapNotNull { o ->
            val s = (o["s"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
            val e = (o["e"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
            val r = (o["r"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            ScriptRuby(CharSpan(s, e), r)
        } ?: emptyList()

    /** One unit row; `"i"` comes first, so a reader can pick rows by id without parsing them. */
    fun unitJson(unit: CorpusUnit): JsonObject = buildJsonObject {
        put("i", unit.id)
        put("jp", unit.jp)
        unit.cn?.let { put("cn", it) }
        unit.speakerJp?.let { put("sp", it) }
        if (unit.scriptRuby.isNotEmpty()) put("srb", scriptRubyJson(unit.scriptRuby))
        if (unit.context.isNotEmpty()) put("ctx", JsonArray(unit.context.map { JsonPrimitive(it) }))
        put("n", unit.occurrences)
        put("cnv", unit.cnVariants)
        put("lex", unit.lexical)
    }

    /** Reads back a row [unitJson] wrote. */
    fun parseUnit(o: JsonObject): CorpusUnit {
        fun str(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        val jp = str("jp") ?: throw IllegalArgumentException("unit ${str("i")} has no jp")
        return CorpusUnit(
            id = str("i") ?: throw IllegalArgumentException("unit without \"i\""),
            jp = jp,
            cn = str("cn"),
            speakerJp = str("sp"),
            scriptRuby = parseScriptRuby(o["srb"]),
            context = (o["ctx"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
            occurrences = (o["n"] as? JsonPrimitive)?.intOrNull ?: 1,
            cnVariants = (o["cnv"] as? JsonPrimitive)?.intOrNull ?: 1,
            lexical = (o["lex"] as? JsonPrimitive)?.booleanOrNull ?: isLexical(jp),
        )
    }

    /** Parses JSON lines: the objects, and (1-based line, problem) for every other non-blank line. */
    fun readJsonl(text: String): Pair<List<JsonObject>, List<Pair<Int, String>>> {
        val rows = ArrayList<JsonObject>()
        val bad = ArrayList<Pair<Int, String>>()
        text.lines().forEachIndexed { n, line ->
            if (line.isBlank()) return@forEachIndexed
            val el = try {
                aiJson.parseToJsonElement(line)
            } catch (e: Exception) {
                bad += (n + 1) to "invalid JSON: ${e.message?.lineSequence()?.firstOrNull()?.take(120)}"
                return@forEachIndexed
            }
            if (el is JsonObject) rows += el else bad += (n + 1) to "not a JSON object"
        }
        return rows to bad
    }

    /** What [validateItem] found: the problems, and the entry when there are none. */
    data class ItemResult(val errors: List<String>, val entry: PackEntry?)

    private fun requestFor(unit: CorpusUnit) = ExplainRequest(
        sentence = unit.jp,
        contextBefore = unit.context,
        speakerJp = unit.speakerJp,
        officialCnTranslation = unit.cn,
        scriptRuby = unit.scriptRuby,
    )

    /**
     * Checks one output item (the explain schema's JSON plus `"i"`) against its unit: translation
     * present, ruby bases rebuilding the sentence, every chunk and vocab surface found in it,
     * every grammar point naming a chunk, spans in range, and no script line copied verbatim.
     */
    fun validateItem(unit: CorpusUnit, item: JsonObject): ItemResult {
        val raw = try {
            ExplainJsonCodec.parseRawExplanation(item)
        } catch (e: AiException) {
            return ItemResult(listOf(e.message ?: e.code.name), null)
        }
        val errors = ArrayList<String>()
        val jp = unit.jp
        if (raw.translation.isBlank()) errors += "translation is empty"
        fun noSpace(s: String) = s.filterNot { it.isWhitespace() }
        if (noSpace(raw.ruby.joinToString("") { it.base }) != noSpace(jp)) errors += "ruby bases do not rebuild the sentence"
        if (raw.chunks.isEmpty()) errors += "no chunks"
        val req = requestFor(unit)
        val expl = ExplainJsonCodec.toSentenceExplanation(raw, req, ExplanationMeta(id = unit.id, model = "pack", now = 0L))
        for ((n, c) in expl.chunks.withIndex()) {
            if (c.alignment == SpanAlignment.UNALIGNED) errors += "chunk $n 「${c.surface}」 is not in the sentence"
        }
        for (v in expl.vocab) {
            if (v.alignment == SpanAlignment.UNALIGNED) errors += "vocab ${v.id} 「${v.surface}」 is not in its chunk"
        }
        for ((n, g) in expl.grammar.withIndex()) {
            if (g.chunkIds.isEmpty()) errors += "grammar $n 「${g.pattern}」 names no chunk"
        }
        val cn = unit.cn?.takeIf { it.isNotBlank() }
        val noteHash = if (expl.officialTranslationNote != null && cn != null) OfflineAiPack.noteScopeHash(cn) else 0
        val entry = PackEntry.fromExplanation(expl, req, noteHash)
        if (!entry.spansValidFor(jp.length)) errors += "span out of range"
        val bytes = PackCodec.encode(entry).toString(Charsets.UTF_8)
        for (line in listOfNotNull(jp, cn)) {
            if (line.length >= LEAK_MIN_CHARS && bytes.contains(line)) errors += "copies the script line verbatim: ${line.take(20)}…"
        }
        return if (errors.isEmpty()) ItemResult(errors, entry) else ItemResult(errors, null)
    }

    /** Entry for a line that needs no explanation (punctuation only): the bare sentence. */
    fun silentEntry(jp: String): PackEntry? {
        if (jp.isEmpty()) return null
        return PackEntry(sentenceHash = OfflineAiPack.hash64(jp), sentenceLength = jp.length, translation = "")
    }
}
