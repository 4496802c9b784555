/*
 * Keeps the grammar notebook on local disk under one directory, with an in-memory cache of the
 * sentence list and of the stars that is loaded from disk on first use. Every change updates the
 * cache first and then rewrites the whole backing file through writeAtomic. Per-sentence
 * explanation and thread files are read on demand rather than cached. The aggregate views
 * (allVocab, allGrammar, allQa, exportAnkiTsv) rebuild their results on each call by merging the
 * star snapshots with what they re-read from every explanation and thread file listed in the
 * sentence rows.
 */
package com.syvotia.core.ai

import com.syvotia.core.engine.LineRef
import java.io.File

/**
 * 语法笔记本的本地持久化存储（纯 JVM——文件、Json、可独立单测）。所有数据都只存放在本机 [dir] 下。
 *
 * 目录布局（笔记本引入"组合型概念 sentence/vocab/grammar"与"用户主观信号 starred"，因此需要多个
 * domain-level file）：
 *  - `explanations/{id}.json` / `{id}.thread.json`：完整解释与 follow-up 问答历史（均以原子方式覆盖写入）
 *  - `sentences.jsonl`：每条已解释句子一行 [NotebookSentenceEntry]，最新记录在前，
 *    去重键 `explanationId`
 *  - `stars.json`：用户主观信号[NotebookStars]（句/词/语法三类），以稳定键（explanationId / lemma /
 *    pattern）做去重匹配——**重新解释同句不会丢失收藏**
 *
 * 公开方法均 `@Synchronized`，可在多个线程间交错调用。
 */
class NotebookStore(val dir: File) {

    /**
     * Holds one explanation file and one optional thread file per explanation id, named through
     * explFile and threadFile.
     */
    private val explanationsDir: File = File(dir, "explanations")
    private val sentencesFile: File = File(dir, "sentences.jsonl")
    private val starsFile: File = File(dir, "stars.json")

    /**
     * Keeps only letters, digits, '_' and '-' so an id can be used as a file name, for example
     * "s1:42/a" becomes "s142a"; an id with nothing left, including an empty one, maps to "x".
     */
    private fun safe(id: String): String = id.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.ifEmpty { "x" }
    private fun explFile(id: String) = File(explanationsDir, "${safe(id)}.json")
    /**
     * The ".thread.json" suffix is what importFromCacheIfEmpty uses to tell thread files apart
     * from explanation files.
     */
    private fun threadFile(id: String) = File(explanationsDir, "${safe(id)}.thread.json")

    // 内存内的列表缓存；首次访问取自盘（lazy init）。combination 函数始终以内存版为基础重写盘，
    // 避免每次调用反复 IO。
    private var sentencesCache: MutableList<NotebookSentenceEntry>? = null
    /**
     * Stays null until ensureStars runs; saveStars then swaps in each new snapshot.
     */
    private var starsCache: NotebookStars? = null

    /**
     * Returns the cached list itself, not a copy, because recordSentence removes and inserts rows
     * in it directly before rewriting the file.
     */
    @Synchronized private fun ensureSentences(): MutableList<NotebookSentenceEntry> {
        sentencesCache?.let { return it }
        val loaded = mutableListOf<NotebookSentenceEntry>()
        val seen = HashSet<String>()
        // If reading fails partway, the rows decoded before the failure are kept and the rest are
        // lost from the cache.
        if (sentencesFile.isFile) runCatching {
            sentencesFile.forEachLine { line ->
                val t = line.trim()
                if (t.isEmpty()) return@forEachLine
                // A line that does not decode is dropped on its own, so one bad line does not
                // discard the whole file.
                val e = runCatching { aiJson.decodeFromString<NotebookSentenceEntry>(NotebookSentenceEntry.serializer(), t) }.getOrNull()
                // The file is stored newest first, so when an id repeats, the first and therefore
                // newest row wins; rows with a blank id are ignored.
                if (e != null && e.explanationId.isNotBlank() && seen.add(e.explanationId)) loaded += e
            }
        }
        sentencesCache = loaded
        return loaded
    }

    /**
     * A missing or undecodable stars file yields an empty NotebookStars, and that is cached too,
     * so the next saveStars overwrites the bad file.
     */
    @Synchronized private fun ensureStars(): NotebookStars {
        starsCache?.let { return it }
        val s = if (starsFile.isFile) runCatching {
            aiJson.decodeFromString(NotebookStars.serializer(), starsFile.readText())
        }.getOrElse { NotebookStars() } else NotebookStars()
        starsCache = s
        return s
    }

    // ── 读取 ────────────────────────────────────────────────────────────────

    @Synchronized fun sentences(): List<NotebookSentenceEntry> = ensureSentences().toList()
    /**
     * Returns the cached snapshot directly; this class never mutates it in place and only replaces
     * it with copies.
     */
    @Synchronized fun stars(): NotebookStars = ensureStars()

    // ── 写入：句级 ──────────────────────────────────────────────────────────

    /**
     * 记录一条「解释过的句子」——原子写入 `explanations/{id}.json` 并在 sentences.jsonl 顶部置入
     * （若 [SentenceExplanation.id] 已存在则**前置复位**——重新解释会自然提到开头、避免列表里两条同句
     * 显示重复，但所有历史问答 thread 不变）。
     *
     * **跳过 offline 本地回退**（model 为 `offline` 或 id 以 `offline_` 开头时返回 null）。若 [lineRef]
     * 非 null，从中继承 scene/lineNo/voice/charId，没有它则从上一条 row 沿用（重新解释情形）或置为 0/null。
     */
    @Synchronized
    fun recordSentence(lineRef: LineRef?, expl: SentenceExplanation, now: Long = if (expl.createdAt > 0) expl.createdAt else System.currentTimeMillis()): NotebookSentenceEntry? {
        // Output of the offline fallback is never recorded, and null tells the caller that nothing
        // was stored.
        if (expl.model == OfflineExplainer.MODEL || expl.id.startsWith("offline_")) return null
        val rows = ensureSentences()
        // A row with the same id is removed here and kept as existing, so its position, metadata
        // and voice can fill the gaps below.
        val existing = rows.indexOfFirst { it.explanationId == expl.id }.let { idx -> if (idx >= 0) rows.removeAt(idx) else null }
        // A scene that is not numeric falls back as if lineRef were null; for example "12" gives
        // 12, while "ep1" gives existing?.scene or 0.
        val scene = lineRef?.scene?.toIntOrNull() ?: existing?.scene ?: 0
        val lineNo = lineRef?.lineNo ?: existing?.lineNo ?: 0
        val voice = lineRef?.voice?.file ?: existing?.voice
        val charId = lineRef?.voice?.charId ?: existing?.voiceCharId ?: 0
        // Speaker and official translation come from the new explanation when present, otherwise
        // from the previous row.
        val speakerJp = expl.speakerJp ?: existing?.speakerJp
        val speakerCn = expl.speakerCn ?: existing?.speakerCn
        val official = expl.officialCnTranslation ?: existing?.officialCn
        val entry = NotebookSentenceEntry(
            explanationId = expl.id, scene = scene, lineNo = lineNo, voice = voice, voiceCharId = charId,
            sentence = expl.sentence, speakerJp = speakerJp, speakerCn = speakerCn, officialCn = official,
            translation = expl.translation, model = expl.model, createdAt = now,
            vocabCount = expl.vocab.size, grammarCount = expl.grammar.size,
        )
        // Inserting at index 0 keeps the list newest first, which allVocab, allGrammar and the
        // duplicate rule in ensureSentences all rely on.
        rows.add(0, entry)
        // The sentence list is written before the explanation file, so a failure in between leaves
        // a row whose explanation cannot be loaded yet; the aggregate methods skip such rows.
        writeSentences(rows)
        // 解释本体原子写盘
        writeAtomic(explFile(expl.id), ExplainJsonCodec.encodeExplanation(expl.copy(fromCache = false)))
        return entry
    }

    /** 持久化一份线程 JSON（线程变化——新问答——后调用，覆盖写）。空线程→删除该文件。 */
    @Synchronized fun saveThread(explanationId: String, thread: List<FollowUpMessage>) {
        if (explanationId.isBlank()) return
        // Deleting rather than writing an empty list means loadThread then takes its missing-file
        // path and returns an empty list.
        if (thread.isEmpty()) { threadFile(explanationId).delete() ; return }
        writeAtomic(threadFile(explanationId), ExplainJsonCodec.encodeThread(thread))
    }

    /**
     * Returns null when the file is missing or does not decode; fromCache = true marks the result
     * as read back from disk, and recordSentence stores it with false.
     */
    @Synchronized fun loadExplanation(explanationId: String): SentenceExplanation? {
        val f = explFile(explanationId)
        if (!f.isFile) return null
        return runCatching { ExplainJsonCodec.decodeExplanation(f.readText()).copy(fromCache = true) }.getOrNull()
    }

    @Synchronized fun loadThread(explanationId: String): List<FollowUpMessage> {
        val f = threadFile(explanationId)
        if (!f.isFile) return emptyList()
        // A thread that cannot be decoded reads as empty instead of failing the caller.
        return runCatching { ExplainJsonCodec.decodeThread(f.readText()) }.getOrElse { emptyList() }
    }

    /**
     * **一次性导入遗留 explanations 缓存到笔记本**：若 notebook/sentences 仍为空、且给定的旧缓存目录存在，
     * 按修改时间从旧到新遍历其中 `*.thread.json` 之外的所有 `*.json`——每份视为一份旧版
     * [SentenceExplanation] 写入本存储（createdAt 无效时用文件修改时间）；同目录下若有对应的
     * `*.thread.json`，同步导入其非空线程。**只在笔记本为空时执行**，不污染新写入的数据。
     */
    @Synchronized fun importFromCacheIfEmpty(cacheDir: File) {
        val rows = ensureSentences()
        // Runs only when the notebook has no rows, so calling it again after the first import or
        // after any new recording does nothing.
        if (rows.isNotEmpty() || !cacheDir.isDirectory) return
        val legacy = cacheDir.listFiles()?.filter {
            it.isFile && it.name.endsWith(".json") && !it.name.endsWith(".thread.json")
        }?.sortedBy { it.lastModified() } ?: return
        // Files go oldest first, and recordSentence puts each one at the top, so the newest legacy
        // file ends up first in the list.
        for (f in legacy) {
            val expl = runCatching { ExplainJsonCodec.decodeExplanation(f.readText()) }.getOrNull() ?: continue
            // Without lineRef and without an existing row, scene, lineNo and charId become 0 and
            // voice becomes null.
            recordSentence(null, expl, if (expl.createdAt > 0) expl.createdAt else f.lastModified())
            // For example "abc.json" is paired with "abc.thread.json", but the thread is saved
            // under expl.id, which may differ from the file name.
            val threadFileName = "${f.nameWithoutExtension}.thread.json"
            val threadFile = File(cacheDir, threadFileName)
            if (threadFile.isFile) {
                val thread = runCatching { ExplainJsonCodec.decodeThread(threadFile.readText()) }.getOrElse { emptyList() }
                if (thread.isNotEmpty()) saveThread(expl.id, thread)
            }
        }
    }

    // ── stars ───────────────────────────────────────────────────────────────

    @Synchronized fun isSentenceStarred(explanationId: String) = ensureStars().sentences.contains(explanationId)

    /**
     * Returns the new state: true if the id was just added, false if it was removed.
     */
    @Synchronized fun toggleSentenceStar(explanationId: String): Boolean {
        val s = ensureStars()
        val starred = !s.sentences.contains(explanationId)
        saveStars(s.copy(sentences = if (starred) s.sentences + explanationId else s.sentences - explanationId))
        return starred
    }

    /**
     * Matches only the stored lemma field, which for a vocab entry with a blank lemma holds its
     * surface form instead.
     */
    @Synchronized fun isVocabStarred(lemma: String) = ensureStars().vocab.any { it.lemma == lemma }

    @Synchronized fun toggleVocabStar(v: VocabEntry, expl: SentenceExplanation, lineRef: LineRef? = null, now: Long = System.currentTimeMillis()): Boolean {
        // The key falls back to the surface form when the lemma is blank, and this key is what is
        // stored as lemma in the star.
        val key = v.lemma.ifBlank { v.surface }
        val s = ensureStars()
        if (s.vocab.any { it.lemma == key }) {
            // A second toggle on the same key removes the star, whatever values this VocabEntry
            // carries.
            saveStars(s.copy(vocab = s.vocab.filterNot { it.lemma == key })); return false
        }
        // 从该句的笔记本条目中补全出处信息（官中、说话人、scene/lineNo、voice/charId）。
        val entry = ensureSentences().firstOrNull { it.explanationId == expl.id }
        val star = StarredVocab(
            lemma = key, reading = v.lemmaReading, surface = v.surface, meaning = v.meaning,
            partOfSpeech = v.partOfSpeech, conjugation = v.conjugation, jlpt = v.jlpt,
            pitchAccent = v.pitchAccent, notes = v.notes,
            exampleSentence = expl.sentence, officialCn = expl.officialCnTranslation ?: entry?.officialCn,
            speakerJp = expl.speakerJp ?: entry?.speakerJp,
            scene = lineRef?.scene?.toIntOrNull() ?: entry?.scene ?: 0,
            lineNo = lineRef?.lineNo ?: entry?.lineNo ?: 0,
            voice = lineRef?.voice?.file ?: entry?.voice,
            voiceCharId = lineRef?.voice?.charId ?: entry?.voiceCharId ?: 0,
            explanationId = expl.id, starredAt = now,
        )
        // New stars are prepended, so the most recent star comes first in stars() and in allVocab.
        saveStars(s.copy(vocab = listOf(star) + s.vocab))
        return true
    }

    /** 用一个已有的快照 [item] 收藏/取消，按 lemma 匹配；收藏时 starredAt 取 [now]。 */
    @Synchronized fun toggleVocabStar(item: StarredVocab, now: Long = System.currentTimeMillis()): Boolean {
        val s = ensureStars()
        if (s.vocab.any { it.lemma == item.lemma }) {
            saveStars(s.copy(vocab = s.vocab.filterNot { it.lemma == item.lemma })); return false
        }
        // The snapshot keeps all its fields except starredAt, which becomes the star time.
        saveStars(s.copy(vocab = listOf(item.copy(starredAt = now)) + s.vocab))
        return true
    }

    @Synchronized fun isGrammarStarred(pattern: String) = ensureStars().grammar.any { it.pattern == pattern }

    /**
     * Unlike vocab, grammar is keyed by pattern alone, with no fallback when it is blank.
     */
    @Synchronized fun toggleGrammarStar(g: GrammarPoint, expl: SentenceExplanation, lineRef: LineRef? = null, now: Long = System.currentTimeMillis()): Boolean {
        val s = ensureStars()
        if (s.grammar.any { it.pattern == g.pattern }) {
            saveStars(s.copy(grammar = s.grammar.filterNot { it.pattern == g.pattern })); return false
        }
        val entry = ensureSentences().firstOrNull { it.explanationId == expl.id }
        val star = StarredGrammar(
            pattern = g.pattern, explanation = g.explanation, jlpt = g.jlpt,
            exampleSentence = expl.sentence, officialCn = expl.officialCnTranslation ?: entry?.officialCn,
            speakerJp = expl.speakerJp ?: entry?.speakerJp,
            scene = lineRef?.scene?.toIntOrNull() ?: entry?.scene ?: 0,
            lineNo = lineRef?.lineNo ?: entry?.lineNo ?: 0,
            voice = lineRef?.voice?.file ?: entry?.voice,
            voiceCharId = lineRef?.voice?.charId ?: entry?.voiceCharId ?: 0,
            explanationId = expl.id, starredAt = now,
        )
        saveStars(s.copy(grammar = listOf(star) + s.grammar))
        return true
    }

    /**
     * Stores the given snapshot as it is, with only starredAt reset to now, and un-stars by
     * pattern.
     */
    @Synchronized fun toggleGrammarStar(item: StarredGrammar, now: Long = System.currentTimeMillis()): Boolean {
        val s = ensureStars()
        if (s.grammar.any { it.pattern == item.pattern }) {
            saveStars(s.copy(grammar = s.grammar.filterNot { it.pattern == item.pattern })); return false
        }
        saveStars(s.copy(grammar = listOf(item.copy(starredAt = now)) + s.grammar))
        return true
    }

    // ── 聚合 ────────────────────────────────────────────────────────────────

    /**
     * 全部 vocab 条目——已收藏的 [StarredVocab] 全部保留，再从所有 [sentences] 中每份 explanation 去重聚合。
     * 去重键 `lemma.ifBlank(surface)`；收藏过的条目用「收藏时固化」的快照字段，
     * 未收藏的用 explanation 重算合成（同一个 lemma 在多次解释里出现时只取第一次出现的版本）。
     *
     * 排序 = 收藏项在前（最新收藏在前），再加未收藏项（按 sentences 列表顺序——最新解释的句优先）。
     */
    @Synchronized fun allVocab(): List<StarredVocab> {
        // Every call re-reads the explanation file of every sentence row, so the cost grows with
        // the size of the notebook.
        val s = ensureStars()
        val out = mutableListOf<StarredVocab>()
        val seen = HashSet<String>()
        // Star keys are marked seen first, so a starred lemma keeps its frozen snapshot instead of
        // being rebuilt from a newer explanation.
        for (star in s.vocab) { seen.add(star.lemma); out += star }
        for (row in ensureSentences()) {
            // A row whose explanation file is missing or does not decode adds nothing.
            val expl = loadExplanation(row.explanationId) ?: continue
            for (v in expl.vocab) {
                val key = v.lemma.ifBlank { v.surface }
                // Keys left blank after the surface fallback are dropped; for a lemma already
                // starred or found in a newer row, this occurrence is skipped.
                if (key.isBlank() || !seen.add(key)) continue
                out += StarredVocab(
                    lemma = key, reading = v.lemmaReading, surface = v.surface, meaning = v.meaning,
                    partOfSpeech = v.partOfSpeech, conjugation = v.conjugation, jlpt = v.jlpt,
                    pitchAccent = v.pitchAccent, notes = v.notes,
                    exampleSentence = expl.sentence, officialCn = expl.officialCnTranslation ?: row.officialCn,
                    speakerJp = expl.speakerJp ?: row.speakerJp,
                    scene = row.scene, lineNo = row.lineNo, voice = row.voice, voiceCharId = row.voiceCharId,
                    explanationId = row.explanationId, starredAt = row.createdAt,
                )
            }
        }
        return out
    }

    /**
     * 全部 grammar 条目——同 [allVocab] 规则，pattern 为键。
     */
    @Synchronized fun allGrammar(): List<StarredGrammar> {
        // Same merge as allVocab, keyed by the raw pattern; unstarred items take the row's
        // createdAt as starredAt.
        val s = ensureStars()
        val out = mutableListOf<StarredGrammar>()
        val seen = HashSet<String>()
        for (star in s.grammar) { seen.add(star.pattern); out += star }
        for (row in ensureSentences()) {
            val expl = loadExplanation(row.explanationId) ?: continue
            for (g in expl.grammar) {
                if (g.pattern.isBlank() || !seen.add(g.pattern)) continue
                out += StarredGrammar(
                    pattern = g.pattern, explanation = g.explanation, jlpt = g.jlpt,
                    exampleSentence = expl.sentence, officialCn = expl.officialCnTranslation ?: row.officialCn,
                    speakerJp = expl.speakerJp ?: row.speakerJp,
                    scene = row.scene, lineNo = row.lineNo, voice = row.voice, voiceCharId = row.voiceCharId,
                    explanationId = row.explanationId, starredAt = row.createdAt,
                )
            }
        }
        return out
    }

    /**
     * 全部**问答条目**（从每份句 explanation 的 thread JSON 中展开所有 user→model 配对），按时间 desc 排列。
     */
    @Synchronized fun allQa(): List<NotebookQaEntry> {
        val out = mutableListOf<NotebookQaEntry>()
        for (row in ensureSentences()) {
            val thread = loadThread(row.explanationId)
            // user→model 配对：相邻消息——若当前消息 role=user 且下一条 role=model，就配对作一条 QA。
            var i = 0
            while (i < thread.size) {
                val q = thread[i]
                // A message that is not from the user cannot start a pair and is skipped on its
                // own.
                if (q.role != FollowUpMessage.ROLE_USER) { i++; continue }
                val a = thread.getOrNull(i + 1)?.takeIf { it.role == FollowUpMessage.ROLE_MODEL }
                // A user message not followed directly by a model reply is skipped alone, so in
                // [user, user, model] the second user message pairs with the model.
                if (a == null) { i++; continue }
                out += NotebookQaEntry(
                    id = "${row.explanationId}_${a.id}",
                    explanationId = row.explanationId,
                    sentence = row.sentence,
                    speakerJp = row.speakerJp, officialCn = row.officialCn,
                    scene = row.scene, lineNo = row.lineNo, voice = row.voice, voiceCharId = row.voiceCharId,
                    question = q.text, answer = a.text,
                    createdAt = a.createdAt,
                )
                // Both messages of the pair are consumed, and scanning resumes after the answer.
                i += 2
            }
        }
        // 由新到旧（按回答的 createdAt desc）
        return out.sortedByDescending { it.createdAt }
    }

    /**
     * 导出 Anki 兼容 TSV（Fields: 词汇, 读音, 词性/JLPT, 释义, 例句, 官中译, 来源 WA2 句#）。
     * [onlyStarred]=true 仅导出星标；否则全部。语法条排在词汇之后（读音列留空，词性列写「语法 Grammar」）。
     */
    @Synchronized fun exportAnkiTsv(onlyStarred: Boolean = false): String {
        // The full list already includes the starred items, since allVocab starts from the stars;
        // the starred-only list skips reading the explanation files.
        val vocab = if (onlyStarred) ensureStars().vocab else allVocab()
        val grammar = if (onlyStarred) ensureStars().grammar else allGrammar()
        val sb = StringBuilder()
        for (v in vocab) {
            // Null parts are dropped, so with a null label and a null JLPT level the column is
            // empty.
            val pos = listOfNotNull(partOfSpeechLabel(v.partOfSpeech), v.jlpt).joinToString(" · ")
            val src = buildSourceTag(v.speakerJp, v.scene, v.lineNo)
            // Each vocab entry becomes one row of seven tab-separated columns, ended by '\n'.
            sb.append(listOf(
                v.lemma.cleanTsvField(), v.reading.cleanTsvField(),
                pos.cleanTsvField(), v.meaning.cleanTsvField(),
                v.exampleSentence.cleanTsvField(), v.officialCn.orEmpty().cleanTsvField(),
                src.cleanTsvField(),
            ).joinToString("	")).append('\n')
        }
        for (g in grammar) {
            // Grammar rows keep the same seven columns, with an empty reading and a fixed
            // part-of-speech label.
            val pos = listOfNotNull("语法 Grammar", g.jlpt).joinToString(" · ")
            val src = buildSourceTag(g.speakerJp, g.scene, g.lineNo)
            sb.append(listOf(
                g.pattern.cleanTsvField(), "",
                pos.cleanTsvField(), g.explanation.cleanTsvField(),
                g.exampleSentence.cleanTsvField(), g.officialCn.orEmpty().cleanTsvField(),
                src.cleanTsvField(),
            ).joinToString("	")).append('\n')
        }
        return sb.toString()
    }

    private fun buildSourceTag(speakerJp: String?, scene: Int, lineNo: Int): String {
        val parts = mutableListOf("WA2")
        // lineNo is shown only together with a positive scene, for example scene 3 and lineNo 15
        // give "S3#15", while scene 0 adds nothing.
        if (scene > 0) parts += "S$scene${if (lineNo > 0) "#$lineNo" else ""}"
        // With speaker "X", the full tag would read "WA2 · S3#15 · X"; a blank speaker is left
        // out.
        if (!speakerJp.isNullOrBlank()) parts += speakerJp
        return parts.joinToString(" · ")
    }

    /**
     * Tabs and line breaks would split columns or rows in the TSV, so they become spaces before
     * trimming.
     */
    private fun String.cleanTsvField(): String = replace('	', ' ').replace('\n', ' ').replace('\r', ' ').trim()

    // ── 内部写入助手 ────────────────────────────────────────────────────────

    private fun saveStars(next: NotebookStars) {
        // The cache is updated before writing, so if the write throws, readers in this instance
        // see the new state while the disk keeps the old one.
        starsCache = next
        writeAtomic(starsFile, aiJson.encodeToString(NotebookStars.serializer(), next))
    }

    private fun writeSentences(list: List<NotebookSentenceEntry>) {
        // A non-empty list ends with a newline after its last row; an empty list writes an empty
        // file.
        val txt = list.joinToString("\n") { aiJson.encodeToString(NotebookSentenceEntry.serializer(), it) } + if (list.isEmpty()) "" else "\n"
        writeAtomic(sentencesFile, txt)
    }

    private fun writeAtomic(target: File, text: String) {
        target.parentFile?.mkdirs()
        // The temp file sits in the same directory as the target, so the final step is a rename
        // within one directory.
        val tmp = File(target.parentFile ?: dir, target.name + ".tmp")
        tmp.writeText(text)
        // If the rename fails, for example because the target already exists, the target is
        // deleted and the rename is tried once more.
        if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
    }

}
