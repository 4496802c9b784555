package com.syvotia.core.ai

import kotlin.math.max
import kotlin.math.min

/**
 * Deterministic word→ruby alignment plus the assembly of raw base/ruby segments into
 * sentence ruby.
 */
object RubyBuilder {

    /**
     * One raw piece of a sentence and the reading supplied for it; buildRuby treats a null or
     * blank ruby as no reading.
     */
    data class RawRuby(val base: String, val ruby: String? = null)

    // 熟字訓 readings, keyed by the whole surface string.
    private val JUKUJIKUN_READINGS: Map<String, String> = mapOf(
        "明日" to "あした", "今日" to "きょう", "昨日" to "きのう", "一昨日" to "おととい", "明後日" to "あさって",
        "今朝" to "けさ", "今年" to "ことし", "去年" to "きょねん", "一昨年" to "おととし",
        "今夜" to "こんや", "大人" to "おとな", "一人" to "ひとり", "二人" to "ふたり",
        "一日" to "ついたち", "二日" to "ふつか", "二十日" to "はつか", "二十歳" to "はたち",
        "上手" to "じょうず", "下手" to "へた", "時計" to "とけい", "眼鏡" to "めがね", "果物" to "くだもの",
        "部屋" to "へや", "景色" to "けしき", "土産" to "みやげ", "浴衣" to "ゆかた", "素人" to "しろうと",
        "玄人" to "くろうと", "仲人" to "なこうど", "若人" to "わこうど", "田舎" to "いなか",
        "息子" to "むすこ", "真面目" to "まじめ", "為替" to "かわせ", "七夕" to "たなばた",
        "梅雨" to "つゆ", "五月雨" to "さみだれ", "時雨" to "しぐれ", "吹雪" to "ふぶき", "雪崩" to "なだれ",
        "紅葉" to "もみじ", "海老" to "えび", "河豚" to "ふぐ", "煙草" to "たばこ", "相撲" to "すもう",
        "竹刀" to "しない", "草履" to "ぞうり", "足袋" to "たび", "木綿" to "もめん",
        "老舗" to "しにせ", "八百屋" to "やおや", "八百長" to "やおちょう", "心地" to "ここち",
        "居士" to "こじ", "為体" to "ていたらく", "所謂" to "いわゆる", "流石" to "さすが",
        "一寸" to "ちょっと", "何卒" to "なにとぞ", "寿司" to "すし", "山車" to "だし", "蚊帳" to "かや",
        "太刀" to "たち", "欠伸" to "あくび", "息吹" to "いぶき", "乳母" to "うば",
        "叔父" to "おじ", "伯父" to "おじ", "叔母" to "おば", "伯母" to "おば",
        "清水" to "しみず", "日和" to "ひより", "白髪" to "しらが", "三味線" to "しゃみせん",
        "芝生" to "しばふ", "数珠" to "じゅず", "砂利" to "じゃり", "数寄屋" to "すきや",
        "師走" to "しわす", "稚児" to "ちご", "投網" to "とあみ", "名残" to "なごり",
        "雪洞" to "ぼんぼり", "迷子" to "まいご", "土筆" to "つくし", "百合" to "ゆり",
        "行方" to "ゆくえ", "寄席" to "よせ", "若布" to "わかめ", "早乙女" to "さおとめ",
        "桟敷" to "さじき", "博士" to "はかせ", "波止場" to "はとば", "一言" to "ひとこと",
    )

    /**
     * Normalizes a candidate reading to trimmed hiragana, or returns null when there is nothing
     * worth showing: no reading, a base without kanji, an empty reading, or a reading that only
     * repeats the base, as with base 寿司 and ruby 寿司.
     */
    fun cleanReading(ruby: String?, base: String): String? {
        if (ruby == null || !JapaneseText.hasKanji(base)) return null
        val norm = JapaneseText.katakanaToHiragana(ruby.trim())
        if (norm.isEmpty()) return null
        if (norm == JapaneseText.katakanaToHiragana(base)) return null   // echo the surface
        return norm
    }

    /**
     * Builds a token whose span covers base in UTF-16 units from start, so spans stay consistent
     * with String.substring on the sentence.
     */
    private fun seg(base: String, start: Int, ruby: String? = null) =
        RubyToken(base, ruby, CharSpan(start, start + base.length))

    /**
     * These predicates test per code point, so a supplementary-plane kanji counts as one
     * character; hasNonKanji is false for an empty string, while isPureKanji and allKana require
     * at least one code point.
     */
    private fun hasNonKanji(s: String) = s.codePoints().anyMatch { !JapaneseText.isKanji(it) }
    private fun isPureKanji(s: String) = s.isNotEmpty() && s.codePoints().allMatch { JapaneseText.isKanji(it) }
    private fun allKana(s: String) = s.isNotEmpty() && s.codePoints().allMatch { JapaneseText.isKana(it) }
    private fun stripWhitespace(s: String): String {
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (!JapaneseText.isWhitespace(cp)) sb.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        return sb.toString()
    }
    /**
     * Counts non-whitespace code points, not UTF-16 units; buildRuby uses it to know how many
     * visible characters of the sentence a raw segment consumes.
     */
    private fun codeLength(s: String) = s.codePoints().filter { !JapaneseText.isWhitespace(it) }.count().toInt()
    /**
     * Comparison key for readings: hiragana with punctuation and spaces removed, so katakana and
     * hiragana forms of the same reading compare equal.
     */
    private fun readingKey(s: String): String {
        val hira = JapaneseText.katakanaToHiragana(s)
        val sb = StringBuilder(hira.length)
        var i = 0
        while (i < hira.length) {
            val cp = hira.codePointAt(i)
            if (!JapaneseText.isPunctuationOrSpace(cp)) sb.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    /** A [start, start + text.length) run of either kanji or non-kanji (non-kanji includes punctuation). */
    private data class Run(val text: String, val start: Int, val kanji: Boolean)

    /**
     * Splits text into maximal runs by kanji-ness, with starts in UTF-16 units; for example 食べ物
     * gives 食 at 0, べ at 1 and 物 at 2. An empty string yields no runs, which is the only case
     * where curKanji stays null.
     */
    private fun runs(text: String): List<Run> {
        val out = mutableListOf<Run>()
        var i = 0
        var start = 0
        var curKanji: Boolean? = null
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val k = JapaneseText.isKanji(cp)
            if (curKanji != null && k != curKanji) {
                out.add(Run(text.substring(start, i), start, curKanji))
                start = i
            }
            curKanji = k
            i += Character.charCount(cp)
        }
        if (i > start && curKanji != null) out.add(Run(text.substring(start, i), start, curKanji))
        return out
    }

    /** Kanji/non-kanji runs of [text] without ruby, with spans shifted by [offset]. */
    fun plainRuns(text: String, offset: Int): List<RubyToken> =
        runs(text).map { seg(it.text, offset + it.start) }

    /**
     * Align a word's reading against its kanji/non-kanji runs. Returns one reading per kanji run,
     * or null if the reading doesn't align.
     */
    private fun alignRuns(parts: List<Run>, reading: String): List<String>? {
        // Each kanji run becomes a lazy capture group and each non-kanji run a hiragana literal,
        // so 食べ物 with reading たべもの builds ^(.+?)べ(.+?)$ and yields た and もの. Lazy groups take the
        // shortest piece that still lets the rest match, and matchEntire forces the whole reading
        // to be used.
        val pattern = StringBuilder("^")
        parts.forEachIndexed { idx, part ->
            if (part.kanji) {
                pattern.append("(.+?)")
            } else {
                val word = part.text.codePoints().anyMatch { !JapaneseText.isPunctuationOrSpace(it) }
                val edge = idx == 0 || idx == parts.lastIndex
                // A non-edge run made only of whitespace aborts alignment, sending computeWordRuby
                // to its prefix/suffix fallback.
                if (!word && !edge && part.text.codePoints().allMatch { JapaneseText.isWhitespace(it) }) return null
                var c = 0
                while (c < part.text.length) {
                    val cp = part.text.codePointAt(c)
                    val ch = String(Character.toChars(cp))
                    when {
                        // Whitespace adds nothing to the pattern because computeWordRuby strips
                        // whitespace from the reading before matching.
                        JapaneseText.isWhitespace(cp) -> { /* drop */ }
                        JapaneseText.isPunctuationOrSpace(cp) -> {
                            val esc = Regex.escape(ch)
                            // Punctuation is optional when its run also holds kana or sits at
                            // either end of the word, so a reading that omits it still matches; a
                            // punctuation-only interior run must appear verbatim.
                            if (word || edge) pattern.append("(?:").append(esc).append(")?") else pattern.append(esc)
                        }
                        else -> pattern.append(Regex.escape(JapaneseText.katakanaToHiragana(ch)))
                    }
                    c += Character.charCount(cp)
                }
            }
        }
        pattern.append('$')
        // No match means the reading cannot be split across the runs; otherwise there is exactly
        // one captured group per kanji run, in order.
        val match = Regex(pattern.toString()).matchEntire(reading) ?: return null
        return match.groupValues.drop(1)
    }

    /** Code-point-aware slice a string into (code-point strings, UTF-16 offsets followed by the total length). */
    private fun codePointSlices(s: String): Pair<List<String>, IntArray> {
        val parts = mutableListOf<String>()
        val offsets = mutableListOf<Int>()
        var i = 0
        while (i < s.length) {
            offsets.add(i)
            val cp = s.codePointAt(i)
            val end = i + Character.charCount(cp)
            parts.add(s.substring(i, end))
            i = end
        }
        // The trailing total length lets offsets[j] name the end of the last code point, so
        // slicing up to j equal to the size is valid; for 日本 the offsets are 0, 1, 2.
        offsets.add(s.length)
        return Pair(parts, offsets.toIntArray())
    }

    /** Last-resort: match shared kana prefix + suffix, rubify only the kanji core. */
    private fun prefixSuffixFallback(surface: String, reading: String, offset: Int): List<RubyToken> {
        // Narrows two windows, [i, j) over the surface code points and [ri, rj) over the reading
        // code points, from both ends.
        val (cps, offsets) = codePointSlices(surface)
        val (readingCps, _) = codePointSlices(reading)
        var i = 0; var j = cps.size
        var ri = 0; var rj = readingCps.size
        // Leading punctuation is always skipped on the surface, but consumed from the reading only
        // when the reading has the identical character at that position.
        while (i < j && JapaneseText.isPunctuationOrSpace(cps[i].codePointAt(0))) {
            if (rj > ri && readingCps[ri] == cps[i]) ri++
            i++
        }
        while (j > i && JapaneseText.isPunctuationOrSpace(cps[j - 1].codePointAt(0))) {
            if (rj > ri && readingCps[rj - 1] == cps[j - 1]) rj--
            j--
        }
        // Peels kana that match the reading after hiragana normalization; the first kanji,
        // non-kana character or mismatch stops the peel, and everything left between the windows
        // becomes the ruby core.
        while (i < j && ri < rj) {
            val cp = cps[i].codePointAt(0)
            if (JapaneseText.isKanji(cp) || !JapaneseText.isKana(cp)) break
            if (JapaneseText.katakanaToHiragana(cps[i]) != readingCps[ri]) break
            i++; ri++
        }
        // The suffix peel stops at i, so it never takes kana already claimed by the prefix peel.
        while (j > i && rj > ri) {
            val cp = cps[j - 1].codePointAt(0)
            if (JapaneseText.isKanji(cp) || !JapaneseText.isKana(cp)) break
            if (JapaneseText.katakanaToHiragana(cps[j - 1]) != readingCps[rj - 1]) break
            j--; rj--
        }
        val start = offsets[i]
        val end = offsets[j]
        val prefix = surface.substring(0, start)
        val core = surface.substring(start, end)
        val suffix = surface.substring(end)
        // Example: 見る with reading みます keeps nothing off either side, since 見 is kanji and る
        // differs from す, so the whole surface becomes one token read みます; readingKey also drops
        // any punctuation left inside the middle reading.
        val kanjiReading = cleanReading(readingKey(readingCps.subList(ri, rj).joinToString("")), core)
        // With no core or no usable reading the word is emitted bare rather than with a partial
        // guess.
        if (core.isEmpty() || kanjiReading == null) return plainRuns(surface, offset)
        val out = mutableListOf<RubyToken>()
        if (prefix.isNotEmpty()) out.addAll(plainRuns(prefix, offset))
        out.add(seg(core, offset + prefix.length, kanjiReading))
        if (suffix.isNotEmpty()) out.addAll(plainRuns(suffix, offset + prefix.length + core.length))
        return out
    }

    /** Surface + reading → ruby micro-segments. */
    fun computeWordRuby(surface: String, reading: String, offset: Int = 0): List<RubyToken> {
        if (surface.isEmpty()) return emptyList()
        if (!JapaneseText.hasKanji(surface)) return plainRuns(surface, offset)
        // A table entry is a whole-surface reading; it is used only when the given reading is
        // empty or agrees with it, otherwise the given reading goes through alignment as usual.
        val override = JUKUJIKUN_READINGS[surface]
        val normalized = JapaneseText.katakanaToHiragana(reading.trim())
        if (normalized.isEmpty()) {
            return if (override != null) listOf(seg(surface, offset, JapaneseText.katakanaToHiragana(override)))
            else plainRuns(surface, offset)
        }
        // Example: 明日 with reading アシタ normalizes to あした, matches the table and becomes a single
        // token, while 明日 with みょうにち is aligned as one kanji run and also gets the whole reading.
        if (override != null && JapaneseText.katakanaToHiragana(override) == normalized)
            return listOf(seg(surface, offset, normalized))

        // Whitespace is removed before alignment; a reading of only whitespace leaves the word
        // bare.
        val stripped = stripWhitespace(normalized)
        if (stripped.isEmpty()) return plainRuns(surface, offset)

        val parts = runs(surface)
        val readings = alignRuns(parts, stripped)
        if (readings != null) {
            // ri walks the captured readings in step with the kanji runs; cleanReading drops a
            // captured piece that only repeats its kanji.
            var ri = 0
            return parts.map { part ->
                if (part.kanji) seg(part.text, offset + part.start, cleanReading(readings[ri++], part.text))
                else seg(part.text, offset + part.start)
            }
        }
        // Alignment failed, so only the kana shared at the edges are separated from the reading.
        return prefixSuffixFallback(surface, stripped, offset)
    }

    /**
     * Appends the tokens for one raw segment at sentence offset start: bare runs when there is no
     * kanji or no usable reading, one token for pure kanji, and per-run alignment through
     * computeWordRuby for mixed text.
     */
    private fun emitRawSegment(base: String, start: Int, rawRuby: String?, out: MutableList<RubyToken>) {
        if (base.isEmpty()) return
        if (!JapaneseText.hasKanji(base)) { out.addAll(plainRuns(base, start)); return }
        val reading = cleanReading(rawRuby, base)
        if (reading == null) { out.addAll(plainRuns(base, start)); return }
        if (hasNonKanji(base)) out.addAll(computeWordRuby(base, reading, start))
        else out.add(seg(base, start, reading))
    }

    /**
     * Assemble sentence ruby from raw base/ruby segments. Never fuses surrounding kana's reading
     * into a kanji.
     */
    fun buildRuby(sentence: String, raw: List<RawRuby>): List<RubyToken> {
        if (sentence.isEmpty()) return emptyList()
        // Placements are tried from strictest to loosest: exact concatenation of bases,
        // concatenation ignoring whitespace, then span alignment of the segments that carry
        // readings.
        val joined = raw.joinToString("") { it.base }
        val out = mutableListOf<RubyToken>()
        if (joined == sentence) {
            // pos is a UTF-16 offset that lines up with each base because the bases concatenate to
            // exactly the sentence; empty bases are skipped.
            var pos = 0
            for (seg in raw) {
                if (seg.base.isEmpty()) continue
                emitRawSegment(seg.base, pos, seg.ruby, out); pos += seg.base.length
            }
            return out
        }

        val strippedSentence = stripWhitespace(sentence)
        // Example: sentence 今日 は with segments 今日(きょう) and は: the first takes offsets 0 to 2, the
        // second skips the space, emits it as a plain run at 2, and takes は from 3 to 4.
        if (strippedSentence.isNotEmpty() && stripWhitespace(joined) == strippedSentence) {
            var pos = 0
            for (seg in raw) {
                val len = codeLength(seg.base)
                // Segments with no visible characters are skipped; their whitespace is picked up
                // before the next segment or by the tail.
                if (len == 0) continue
                var start = pos
                // Whitespace before a segment is emitted as plain runs so the output keeps
                // covering the sentence; whitespace inside a segment stays in its base.
                while (start < sentence.length && JapaneseText.isWhitespace(sentence.codePointAt(start)))
                    start += Character.charCount(sentence.codePointAt(start))
                if (start > pos) { out.addAll(plainRuns(sentence.substring(pos, start), pos)); pos = start }
                var end = pos; var remaining = len
                // Walks forward until len visible code points are consumed, including any
                // whitespace passed over in the slice.
                while (end < sentence.length && remaining > 0) {
                    val cp = sentence.codePointAt(end)
                    if (!JapaneseText.isWhitespace(cp)) remaining--
                    end += Character.charCount(cp)
                }
                emitRawSegment(sentence.substring(pos, end), pos, seg.ruby, out)
                pos = end
            }
            // Whitespace after the last segment becomes a plain tail.
            if (pos < sentence.length) out.addAll(plainRuns(sentence.substring(pos), pos))
            return out
        }

        // Last resort: align the bases that carry a reading to the sentence (span alignment), then
        // rubify each aligned span.
        val resolved = raw.filter { !it.ruby.isNullOrBlank() && JapaneseText.hasKanji(it.base) }
        // Only segments with a non-blank reading and a kanji base are aligned; chunkSpans and
        // quality are indexed the same as resolved.
        val (chunkSpans, quality) = SpanAlign.alignSpans(sentence, resolved.map { it.base })
        var pos = 0
        for (i in resolved.indices) {
            if (quality[i] == SpanAlignment.UNALIGNED) continue
            val span = chunkSpans[i]
            // Spans that are empty or start before pos would overlap output already emitted, so
            // they are dropped and the earlier placement wins.
            if (span.end <= span.start || span.start < pos) continue
            val base = sentence.substring(span.start, span.end)
            if (!JapaneseText.hasKanji(base)) continue
            if (hasNonKanji(base)) {
                val built = computeWordRuby(base, resolved[i].ruby ?: "", span.start)
                // A mixed span is used only if at least one of its kanji runs got a reading;
                // otherwise its text is left to the plain gap filling.
                if (built.isEmpty() || built.none { it.ruby != null }) continue
                // Text between the last placed span and this one is filled with plain runs so the
                // tokens cover the sentence in order.
                if (span.start > pos) out.addAll(plainRuns(sentence.substring(pos, span.start), pos))
                out.addAll(built); pos = span.end
            } else {
                val reading = cleanReading(resolved[i].ruby, base) ?: continue
                if (span.start > pos) out.addAll(plainRuns(sentence.substring(pos, span.start), pos))
                out.add(seg(base, span.start, reading)); pos = span.end
            }
        }
        // Whatever follows the last placed span becomes plain runs.
        if (pos < sentence.length) out.addAll(plainRuns(sentence.substring(pos), pos))
        return out
    }

    /**
     * Repair a fused lump reading over the consecutive kanji tokens of a 熟字訓 chunk by peeling
     * ONLY the kana that verbatim-hug it. Never invents readings for kanji.
     */
    fun normalizeJukujikunRuby(
        sentence: String,
        sentenceRuby: List<RubyToken>,
        chunks: List<RubyReadingSpan>,
    ): List<RubyToken> {
        // Chunks are applied one after another to the same copy, so a later chunk sees tokens
        // already merged by an earlier one.
        val result = ArrayList(sentenceRuby)
        for (chunk in chunks) {
            if (chunk.alignment == SpanAlignment.UNALIGNED) continue
            val start = chunk.span.start; val end = chunk.span.end
            val readingNorm = readingKey(chunk.reading)
            if (start < 0 || end > sentence.length || end <= start || readingNorm.isEmpty()) continue

            // covered is every token overlapping the chunk span: the first token ending after
            // start, extended while tokens start before end.
            val first = result.indexOfFirst { it.span.end > start }
            if (first < 0) continue
            var last = first
            while (last < result.size && result[last].span.start < end) last++
            val covered = result.subList(first, last).toList()
            if (covered.isEmpty()) continue
            val kanjiIndices = covered.indices.filter { JapaneseText.hasKanji(covered[it].base) }
            // Fewer than two kanji-bearing tokens leaves nothing to merge, and kanji tokens
            // separated by another token are left alone.
            if (kanjiIndices.size < 2) continue
            val kFirst = kanjiIndices.first(); val kLast = kanjiIndices.last()
            val count = kLast - kFirst + 1
            if (count != kanjiIndices.size) continue   // non-contiguous → give up
            val coreStart = covered[kFirst].span.start; val coreEnd = covered[kLast].span.end
            if (coreStart < start || coreEnd > end) continue
            // A token sticking out past either edge of the chunk is allowed only if it has no
            // reading.
            if (covered.first().span.start < start && covered.first().ruby != null) continue
            if (covered.last().span.end > end && covered.last().ruby != null) continue

            // leftKana and rightKana are the chunk text outside the kanji core, taken from the
            // sentence; the peeled reading is what remains of the chunk reading between them.
            val leftKana = readingKey(sentence.substring(start, coreStart))
            val rightKana = readingKey(sentence.substring(coreEnd, end))
            val coreReading = readingKey(covered.subList(kFirst, kLast + 1).joinToString("") { it.ruby ?: it.base })
            // If the current readings already add up to the chunk reading there is nothing to
            // repair.
            if (leftKana + coreReading + rightKana == readingNorm) continue
            if (!readingNorm.startsWith(leftKana) || !readingNorm.endsWith(rightKana)) continue
            if (readingNorm.length <= leftKana.length + rightKana.length) continue
            // Example: chunk 今日 read きょう over tokens 今(こん) and 日(にち): left and right are empty,
            // こんにち differs from きょう, so both tokens are replaced by 今日 read きょう.
            val peeledReading = readingNorm.substring(leftKana.length, readingNorm.length - rightKana.length)
            if (!allKana(peeledReading)) continue

            val fixed = seg(sentence.substring(coreStart, coreEnd), coreStart, peeledReading)
            // The count kanji tokens sit together from first + kFirst, so removing at that index
            // count times drops exactly them before the merged token is inserted.
            repeat(count) { result.removeAt(first + kFirst) }
            result.add(first + kFirst, fixed)
        }
        return result
    }

    /**
     * Rebuilds the sentence by joining token bases, which matches chunk spans only when the tokens
     * tile the sentence from offset 0.
     */
    fun normalizeJukujikunRuby(
        sentenceRuby: List<RubyToken>, chunks: List<RubyReadingSpan>,
    ): List<RubyToken> = normalizeJukujikunRuby(sentenceRuby.joinToString("") { it.base }, sentenceRuby, chunks)

    /**
     * Backfill ruby for bare kanji tokens from aligned reading sources. Only pure-kanji sub-words
     * that get a reading are adopted, and only where none of the covered tokens has ruby.
     */
    fun backfillMissingRuby(
        sentence: String, sentenceRuby: List<RubyToken>, sources: List<RubyReadingSpan>,
    ): List<RubyToken> {
        // Each source is checked against the current result, so a reading placed by an earlier
        // source blocks later sources on the same kanji; backfillAndNormalizeRuby lists chunks
        // before vocab for this reason of order.
        val result = ArrayList(sentenceRuby)
        for (source in sources) {
            if (source.alignment == SpanAlignment.UNALIGNED) continue
            val start = source.span.start; val end = source.span.end
            if (start < 0 || end > sentence.length || end <= start || source.reading.isBlank()) continue
            val sourceBase = sentence.substring(start, end)
            if (!JapaneseText.hasKanji(sourceBase)) continue
            // A source is skipped unless some overlapping token is bare and contains kanji.
            if (result.none { it.span.end > start && it.span.start < end && it.ruby == null && JapaneseText.hasKanji(it.base) }) continue

            // Example: a bare token 食べ物 at 0 to 3 with reading たべもの splits into 食(た), べ, 物(もの); 食
            // replaces the token with 食(た) plus bare runs べ and 物, then 物 replaces the bare 物 run
            // with 物(もの).
            for (sub in computeWordRuby(sourceBase, source.reading, start)) {
                val r = sub.ruby ?: continue
                if (!isPureKanji(sub.base)) continue
                val ks = sub.span.start; val ke = sub.span.end

                val first = result.indexOfFirst { it.span.end > ks }
                if (first < 0) continue
                var last = first
                while (last < result.size && result[last].span.start < ke) last++
                if (last <= first) continue
                // Any existing reading among the covered tokens wins; only fully bare stretches
                // are rewritten.
                if (result.subList(first, last).any { it.ruby != null }) continue

                val nFirst = result[first]; val nLast = result[last - 1]
                val added = ArrayList<RubyToken>(3)
                // Parts of the edge tokens outside the sub-word are kept as plain runs, which
                // loses nothing because those tokens had no reading.
                if (nFirst.span.start < ks)
                    added.addAll(plainRuns(sentence.substring(nFirst.span.start, ks), nFirst.span.start))
                added.add(seg(sentence.substring(ks, ke), ks, r))
                if (nLast.span.end > ke)
                    added.addAll(plainRuns(sentence.substring(ke, nLast.span.end), ke))

                // The last - first covered tokens are removed at first and the replacement tokens
                // inserted in their place, keeping the list ordered.
                repeat(last - first) { result.removeAt(first) }
                result.addAll(first, added)
            }
        }
        return result
    }

    /** Normalize fused lump readings from [chunks], THEN backfill from [chunks] and [vocab]. */
    fun backfillAndNormalizeRuby(
        sentence: String, ruby: List<RubyToken>,
        chunks: List<RubyReadingSpan>, vocab: List<RubyReadingSpan>,
    ): List<RubyToken> = backfillMissingRuby(
        sentence, normalizeJukujikunRuby(sentence, ruby, chunks),
        chunks + vocab,
    )

    /** Slice ruby to [span]; tokens straddling its edges are cut down to plain runs. */
    fun sliceRuby(ruby: List<RubyToken>, span: CharSpan): List<RubyToken> {
        val out = mutableListOf<RubyToken>()
        for (token in ruby) {
            val s = token.span.start; val e = token.span.end
            if (e <= span.start || s >= span.end) continue
            // Example: a token 日本(にほん) at 3 to 5 sliced to 4 to 10 keeps only 本 at 4, as a plain
            // run without reading.
            val lo = max(s, span.start); val hi = min(e, span.end)
            // A token wholly inside the span is kept as is, reading included.
            if (lo == s && hi == e) { out.add(token); continue }
            val child = token.base.substring(lo - s, hi - s)
            out.addAll(plainRuns(child, lo))
        }
        return out
    }

    /**
     * Overlay script ruby onto the token stream: valid, non-overlapping script spans (earliest
     * start wins) replace the tokens they cover; the rest of the stream is kept.
     */
    fun overlayScriptRuby(
        sentence: String, ruby: List<RubyToken>, script: List<ScriptRuby>,
    ): List<RubyToken> {
        // Script spans are sorted by start, invalid or blank ones dropped, then kept greedily: a
        // span survives only if it starts at or after the end of the last kept one; sortedBy is
        // stable, so among equal starts the earlier input item is kept.
        val sorted = script.sortedBy { it.span.start }
            .filter {
                it.span.start >= 0 && it.span.end <= sentence.length &&
                    it.span.end > it.span.start && it.reading.isNotBlank()
            }
            .fold(mutableListOf<ScriptRuby>()) { acc, next ->
                if (acc.isEmpty() || next.span.start >= acc.last().span.end) acc.add(next)
                acc
            }
        // With no usable script spans the input list itself is returned, not a copy.
        if (sorted.isEmpty()) return ruby
        val out = mutableListOf<RubyToken>()
        // vi only moves forward, since tokens and script spans are both walked in start order.
        var vi = 0
        for (token in ruby) {
            val ts = token.span.start; val te = token.span.end
            var p = ts
            // p walks through the current token; each step keeps the rest of the token, emits a
            // plain gap before the next script span, or consumes up to the end of the overlapping
            // script span.
            while (p < te) {
                while (vi < sorted.size && sorted[vi].span.end <= p) vi++
                val item = sorted.getOrNull(vi)
                if (item == null || item.span.start >= te) {
                    // An untouched token keeps its reading; a remainder after a script span
                    // becomes plain runs.
                    if (p == ts) out.add(token)
                    else out.addAll(plainRuns(sentence.substring(p, te), p))
                    p = te
                    continue
                }
                if (item.span.start > p) {
                    out.addAll(plainRuns(sentence.substring(p, item.span.start), p)); p = item.span.start; continue
                }
                // The script token is emitted once, where its span begins, and carries the full
                // span even if it runs past this token; later tokens it covers emit nothing.
                if (p == item.span.start) {
                    // Keep the script reading unless, once both are kana-normalized, it only
                    // repeats the base text.
                    val base = sentence.substring(item.span.start, item.span.end)
                    val scriptReading = item.reading.trim().let {
                        if (JapaneseText.katakanaToHiragana(it) == JapaneseText.katakanaToHiragana(base)) null else it
                    }
                    out.add(RubyToken(base, scriptReading, item.span))
                }
                // Example: tokens 今日(きょう) at 0 to 2 and は at 2 to 3 with script reading きょうは over
                // 0 to 3 give one token 今日は read きょうは; は is then consumed without output.
                p = min(te, item.span.end)
            }
        }
        return out
    }
}
