/*
 * Builds the prompts for explaining one Japanese sentence from a visual novel and for follow-up
 * questions about it. buildExplainPrompt gathers the scene, speaker, recent context, official
 * translation, script furigana and tapped character, then puts the target sentence between
 * markers. Both builders return PromptParts, which pair a system instruction with a list of
 * GeminiContent turns. For follow-ups, summariseExplanation turns a parsed SentenceExplanation
 * into compact JSON, and followUpSystemInstruction places it after the persona text. The constants
 * hold the schema hint, the retry nudge and a test prompt, and formatContextLine flattens one line
 * for use as context.
 */
package com.syvotia.core.ai

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Prompt contract version. */
const val PROMPT_VERSION = "wa2-v1"

/** Target language of all explanatory text. */
const val TARGET_LANGUAGE = "zh-CN"

/**
 * Interpolated into rule 7 of the explain system instruction, so every explanatory field is
 * requested in this language.
 */
private const val TARGET_LANGUAGE_NAME = "Simplified Chinese (简体中文)"

/** How many lines of VN context the prompt carries before the target line. */
const val MAX_CONTEXT_LINES = 3

/**
 * The text is built again on each call by joining with newlines, and the empty entries become
 * blank lines between sections. The rules ask for verbatim substrings, no indices, and a ruby
 * segmentation whose bases join back into the exact sentence.
 */
fun explainSystemInstruction(): String = listOf(
    "You are an expert Japanese teacher who explains real, spoken Japanese from anime, manga and visual novels to learners.",
    "Break the TARGET sentence down and answer ONLY with JSON matching the response schema.",
    "",
    "Rules:",
    "1. `chunks` are semantic chunks (意群/phrases) that cover the TARGET sentence from left to right, in order, without gaps or overlaps (punctuation may be left out).",
    "2. Every `surface` (chunk and vocab) MUST be a verbatim substring of the TARGET sentence, copied character-for-character (same kana/kanji, same width, same small kana, same long-vowel marks). Never normalise, never correct typos, never output indices.",
    "3. Each vocab `surface` lies inside its chunk's `surface`; list vocab in left-to-right order. `lemma` is the dictionary form.",
    "4. `ruby` segments the WHOLE TARGET sentence: concatenating every `base` must reproduce the sentence exactly. Give `ruby` (hiragana reading) ONLY on segments containing kanji; omit it for kana, Latin, digits and punctuation. Prefer short kanji-run segments (e.g. 食|べて, not 食べて).",
    "5. `textbookForm` is always present: the standard/textbook form of the chunk (e.g. surface てんじゃねぇ → textbookForm ているのではない). If the chunk is already standard, repeat the surface.",
    "6. `spokenEvolution` ONLY when surface differs from textbookForm: `kind` (short label such as 縮約, 音便, 俗语, 方言), `derivation` as steps \"A → B → C\", `formality` from 0 (very rough) to 1 (formal). Omit it otherwise.",
    "7. Write every explanation field (translation, literalTranslation, officialTranslationNote, tone, role, meaning, nuance, derivation, conjugation, notes, grammar explanation) in $TARGET_LANGUAGE_NAME.",
    "8. Context lines are for understanding only. Explain ONLY the TARGET sentence.",
    "9. `grammar.chunkSurfaces` lists the chunk surfaces (verbatim) that instantiate each pattern; write `pattern` in textbook notation such as 〜ばかりに.",
    "10. Add `literalTranslation` only when it differs meaningfully from `translation`.",
    "",
    "WHITE ALBUM 2 notes:",
    "- The TARGET sentence is a line from the visual novel WHITE ALBUM 2 (Leaf, 2010-2011): spoken dialogue or the inner monologue of 北原春希. The speaker, when known, is given; treat lines without a speaker as narration/monologue.",
    "- If an official fan Chinese translation (CK-GAL) is provided, use it only to disambiguate meaning; still write your own natural `translation`. When the official translation omits, softens or changes a nuance worth learning, explain it briefly in `officialTranslationNote` (简体中文); otherwise omit that field.",
    "- Script furigana may appear in the sentence as plain kanji; always produce `ruby` yourself.",
).joinToString("\n")

/**
 * User lines are added in a fixed order: scene, speaker, context, official translation, furigana
 * and tapped character. The target sentence always comes last.
 */
fun buildExplainPrompt(req: ExplainRequest): PromptParts {
    val lines = mutableListOf<String>()
    // A null or blank scene hint adds no line at all.
    req.sceneHint?.takeIf { it.isNotBlank() }?.let { lines += "Scene: $it" }
    // Null speakers become empty strings after trimming, so the branches below only need to test
    // for emptiness.
    val speakerJp = req.speakerJp?.trim().orEmpty()
    val speakerCn = req.speakerCn?.trim().orEmpty()
    // If both names are present but differ, both are shown, as in "Speaker: A (B)". If they are
    // equal, only the Japanese name is shown once. With neither name, the narration label matches
    // the system instruction's rule for unattributed lines.
    lines += when {
        speakerJp.isNotEmpty() && speakerCn.isNotEmpty() && speakerCn != speakerJp ->
            "Speaker: $speakerJp ($speakerCn)"
        speakerJp.isNotEmpty() -> "Speaker: $speakerJp"
        speakerCn.isNotEmpty() -> "Speaker: $speakerCn"
        else -> "Speaker: (narration / inner monologue)"
    }
    // Blank lines are removed before taking the last three. So ["a", "", "b", "c", "d"] gives
    // ["b", "c", "d"], and the header is written only when at least one line remains.
    val ctx = req.contextBefore.filter { it.isNotBlank() }.takeLast(MAX_CONTEXT_LINES)
    if (ctx.isNotEmpty()) {
        lines += "Context before (do not explain):"
        ctx.forEach { lines += "- $it" }
    }
    // The translation is trimmed only after the blank check. A blank value adds nothing.
    req.officialCnTranslation?.takeIf { it.isNotBlank() }?.let {
        lines += "Official Chinese translation (CK-GAL, reference only): ${it.trim()}"
    }
    // Spans are dropped unless their start and end lie within the sentence and the span is not
    // empty. This keeps the substring call below in bounds, and that call uses end as an exclusive
    // bound.
    val ruby = req.scriptRuby.filter { it.span.start >= 0 && it.span.end <= req.sentence.length && !it.span.isEmpty }
    if (ruby.isNotEmpty()) {
        lines += "Script furigana (authoritative, keep these readings): " +
            ruby.joinToString(", ") { "${req.sentence.substring(it.span.start, it.span.end)}=${it.reading}" }
    }
    // A null focus index, or one outside the sentence's indices, adds no line.
    req.focusCharIndex?.takeIf { it in req.sentence.indices }?.let { idx ->
        // Include the low surrogate so a tapped non-BMP character stays whole.
        val end = if (req.sentence[idx].isHighSurrogate() && idx + 1 < req.sentence.length) idx + 2 else idx + 1
        val ch = req.sentence.substring(idx, end)
        lines += "The learner tapped the character 「$ch」 (pay extra attention to the chunk containing it, but still explain the whole sentence)."
    }
    // The sentence is passed untrimmed between the markers, so the model sees the exact string it
    // must copy substrings from.
    lines += listOf("TARGET sentence (between the markers, verbatim):", "<<<", req.sentence, ">>>")
    // The whole user side is one user turn, with its lines joined by newlines.
    return PromptParts(
        systemInstruction = explainSystemInstruction(),
        contents = listOf(GeminiContent("user", lines.joinToString("\n"))),
    )
}

/**
 * Null, empty and whitespace-only values are skipped, so optional keys disappear from the summary
 * rather than appearing empty.
 */
private fun putOpt(b: JsonObjectBuilder, k: String, v: String?) {
    if (v != null && v.isNotBlank()) b.put(k, v)
}

/**
 * Compact JSON summary of an explanation, given to the follow-up prompt as the sentence context.
 */
fun summariseExplanation(expl: SentenceExplanation): String = buildJsonObject {
    // sentence and translation are always written, even when empty. Speaker uses only the Japanese
    // name.
    put("sentence", expl.sentence)
    putOpt(this, "speaker", expl.speakerJp)
    put("translation", expl.translation)
    putOpt(this, "literalTranslation", expl.literalTranslation)
    putOpt(this, "officialCnTranslation", expl.officialCnTranslation)
    putOpt(this, "officialTranslationNote", expl.officialTranslationNote)
    // Register is emitted as its wire string, and only when non-null.
    expl.register?.let { put("register", it.wire) }
    putOpt(this, "tone", expl.tone)
    put("chunks", buildJsonArray {
        expl.chunks.forEach { c ->
            add(buildJsonObject {
                put("surface", c.surface)
                put("reading", c.reading)
                put("textbookForm", c.textbookForm)
                // The nested spokenEvolution object exists only for chunks that have one, and
                // formality is written only when non-null.
                c.spokenEvolution?.let { se ->
                    put("spokenEvolution", buildJsonObject {
                        put("kind", se.kind)
                        put("derivation", se.derivation)
                        se.formality?.let { put("formality", it) }
                    })
                }
                put("role", c.role)
                put("meaning", c.meaning)
                putOpt(this, "nuance", c.nuance)
            })
        }
    })
    // The keys here are shorter than in the response schema: lemmaReading becomes reading and
    // partOfSpeech becomes pos. Vocab jlpt and notes are not included.
    put("vocab", buildJsonArray {
        expl.vocab.forEach { v ->
            add(buildJsonObject {
                put("surface", v.surface)
                put("lemma", v.lemma)
                put("reading", v.lemmaReading)
                put("pos", v.partOfSpeech)
                put("meaning", v.meaning)
                putOpt(this, "conjugation", v.conjugation)
            })
        }
    })
    // Only pattern and explanation are written per grammar entry. chunkSurfaces and jlpt are left
    // out.
    put("grammar", buildJsonArray {
        expl.grammar.forEach { g ->
            add(buildJsonObject {
                put("pattern", g.pattern)
                put("explanation", g.explanation)
            })
        }
    })
}.toString()

/**
 * The order is the teacher role, an optional name, the persona header and soul, the accuracy
 * clause, the answer-format rules, and finally the JSON breakdown.
 */
fun followUpSystemInstruction(expl: SentenceExplanation, persona: AiPersonaSettings): String =
    buildString {
        appendLine("You are a friendly, precise Japanese teacher answering follow-up questions about one sentence a learner is studying (from the visual novel WHITE ALBUM 2).")
        // A blank or whitespace-only persona name adds no name line.
        persona.name.trim().takeIf { it.isNotEmpty() }?.let {
            appendLine("Your name/nickname is \"$it\".")
        }
        val soul = persona.soul.trim()
        // The persona header is always written, even when the soul is empty. The accuracy clause
        // follows in either case.
        appendLine("Your persona / soul (stay in character while keeping Japanese grammatical and lexical explanations accurate):")
        if (soul.isNotEmpty()) appendLine(soul)
        appendLine(AiPersonaSettings.ACCURACY_CLAUSE)
        appendLine("Answer in Simplified Chinese (简体中文). Be concise. Markdown-light only: **bold**, lists and `inline code`; no HTML, no headings, no tables.")
        appendLine("Quote Japanese verbatim. If the question is unrelated to Japanese learning, answer briefly and steer back.")
        appendLine()
        appendLine("Breakdown of the sentence being discussed (JSON):")
        // append is used rather than appendLine, so the JSON summary is the final text with no
        // trailing newline.
        append(summariseExplanation(expl))
    }

/**
 * Prompt for a follow-up question: system instruction (breakdown + persona), the prior non-blank
 * turns, then the new question.
 */
fun buildFollowUpPrompt(
    expl: SentenceExplanation,
    history: List<FollowUpMessage>,
    question: String,
    persona: AiPersonaSettings,
): PromptParts {
    // Empty or whitespace-only history messages are dropped. Any role other than ROLE_MODEL is
    // sent as "user". The new question is always added as the last user turn and is not checked
    // for blankness.
    val turns = history
        .filter { it.text.isNotBlank() }
        .map { msg -> GeminiContent(if (msg.role == FollowUpMessage.ROLE_MODEL) "model" else "user", msg.text) }
    return PromptParts(
        systemInstruction = followUpSystemInstruction(expl, persona),
        contents = turns + GeminiContent("user", question),
    )
}

/** Plain-text description of the required JSON response shape. */
const val EXPLAIN_JSON_SCHEMA_HINT: String = """
Required JSON object shape (omit optional fields when not applicable; never wrap in markdown fences):
{
  "translation": "string (required)",
  "literalTranslation": "string (optional)",
  "officialTranslationNote": "string (optional)",
  "register": "polite|plain|casual|rough|honorific|humble|dialect|literary (optional)",
  "tone": "string (optional)",
  "ruby": [{"base": "string", "ruby": "string (hiragana on kanji segments only, optional)"}],
  "chunks": [{
    "surface": "string",
    "reading": "string",
    "textbookForm": "string",
    "spokenEvolution": {"kind": "string", "derivation": "string", "formality": 0.0},
    "role": "string",
    "meaning": "string",
    "nuance": "string (optional)",
    "vocab": [{
      "surface": "string",
      "lemma": "string",
      "lemmaReading": "string",
      "partOfSpeech": "noun|verb|i-adjective|na-adjective|adverb|particle|auxiliary|conjunction|pronoun|counter|interjection|expression|prefix|suffix|proper-noun|onomatopoeia|other",
      "meaning": "string",
      "conjugation": "string (optional)",
      "jlpt": "N5|N4|N3|N2|N1 (optional)",
      "notes": "string (optional)"
    }]
  }],
  "grammar": [{"pattern": "string", "chunkSurfaces": ["string"], "explanation": "string", "jlpt": "N5|N4|N3|N2|N1 (optional)"}]
}"""

/** Message asking the model to answer again with valid JSON only. */
const val INVALID_JSON_NUDGE =
    "Your previous answer was not valid JSON for the required schema. " +
        "Return ONLY one valid JSON object matching the schema, with no prose and no code fences."

/** Minimal test prompt. */
const val TEST_PROMPT = "Reply with the single word: OK"

/**
 * One prompt context line: `speaker: text` (or just `text` when unattributed). Newlines inside the
 * line collapse to spaces so one VN line stays one prompt line.
 */
fun formatContextLine(speaker: String?, text: String): String {
    // Only '\n' is replaced before trimming, so "はい\nそう " becomes "はい そう".
    val flat = text.replace('\n', ' ').trim()
    val who = speaker?.trim().orEmpty()
    // Example: speaker " X " with that text gives "X: はい そう". A null or blank speaker returns the
    // flattened text alone.
    return if (who.isNotEmpty()) "$who: $flat" else flat
}
