/*
 * Stores one JSON file per sentence explanation under dir, plus a sibling .thread.json file for
 * its follow-up thread, with a small access-ordered map in front of the explanation files. A
 * caller computes an id with key. get checks memory first, then decodes the file and caches the
 * result. put writes both memory and disk. clear and stats scan every .json file, so they cover
 * thread files too. Every public method is synchronized on the instance, so appendThread's
 * read-then-write cannot interleave with another call on the same cache.
 */
package com.syvotia.core.ai

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * 解说缓存：按句缓存，每条一文件，文件名 = 安全化 key；自动改问的多轮线程存于同 key 的 `.thread.json`。
 * 自有 LRU 内存层（[get]/[put] 命中时免 IO/解码）。落盘原子（写 .tmp 再 renameTo）；损坏/无效文件容错
 * （[get]/[thread] 解析失败视为缺失并删除）。所有公开方法 synchronized，保读改写原子。
 */
class ExplainCache(private val dir: File) {

    companion object {
        /**
         * 解说缓存 key：版本 + 模型 + 语言 + 说话人（日文）+ 正文 + 官翻 + 注音，组成 JSON 数组后取 SHA-256。
         * 用 JSON 数组而非直接拼接，避免各段内含分隔符时不同输入得到同一串。
         */
        fun key(
            sentence: String,
            speakerJp: String?,
            model: String,
            promptVersion: String = PROMPT_VERSION,
            officialCn: String? = null,
            scriptRuby: List<ScriptRuby> = emptyList(),
        ): String {
            // Null and whitespace-only official translations both become empty and so share a key,
            // while the sentence is used untrimmed, so surrounding whitespace changes the key.
            val officialPart = officialCn?.trim().orEmpty()
            // 注音简化成「起-止=读法」串，以「|」连接参与 key。
            val furiPart = scriptRuby.joinToString("|") { sr -> "${sr.span.start}-${sr.span.end}=${sr.reading}" }
            // The result is "ex_" plus 64 lowercase hex digits, all of which survive safe(), so
            // the file name is the key itself.
            return "ex_" + sha256Hex(
                JsonArray(
                    listOf(
                        promptVersion, model, TARGET_LANGUAGE,
                        speakerJp?.trim().orEmpty(), sentence, officialPart,
                        furiPart,
                    ).map { JsonPrimitive(it) }
                ).toString()
            )
        }

        /** 从 [ExplainRequest] 取正文/说话人/官翻/注音算 key。 */
        fun key(req: ExplainRequest, model: String): String = key(
            req.sentence, req.speakerJp, model, PROMPT_VERSION, req.officialCnTranslation,
            req.scriptRuby,
        )

        /**
         * Each of the 32 digest bytes becomes two lowercase hex digits, and a negative byte prints
         * unsigned, so -1 gives "ff".
         */
        fun sha256Hex(s: String): String =
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** 内存层条目上限（LRU）。 */
        const val MEMORY_ENTRIES = 32
    }

    /** 磁盘文件路径（safe(id).json）。 */
    private fun file(id: String) = File(dir, "${safe(id)}.json")

    /** 线程文件（自动改问多轮）路径（safe(id).thread.json）。 */
    private fun threadFile(id: String) = File(dir, "${safe(id)}.thread.json")

    /** 文件名安全化：只留字母数字/_/-；空则回落为 "x"。 */
    private fun safe(id: String) = id.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.ifEmpty { "x" }

    /** 内存层（LRU，accessOrder=true，超过 [MEMORY_ENTRIES] 条逐出最久未用）。 */
    private val memory = object : LinkedHashMap<String, SentenceExplanation>(16, 0.75f, true) {
        // Runs after each insertion, so the map never holds more than 32 entries, and reads
        // through get also refresh recency.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SentenceExplanation>?): Boolean =
            size > MEMORY_ENTRIES
    }

    /** 取：返该句解说（标 fromCache = true）；无、损坏或 id 不符返 null。先查内存层，未命中再查磁盘，解析成功入内存。 */
    @Synchronized
    fun get(id: String): SentenceExplanation? {
        // Memory holds copies with fromCache false, and the flag is set only on the copy handed
        // out.
        memory[id]?.let { return it.copy(fromCache = true) }
        val f = file(id)
        if (!f.isFile) return null
        // Read errors and decode errors both become null here and are then handled like a corrupt
        // file.
        val e = runCatching { ExplainJsonCodec.decodeExplanation(f.readText(Charsets.UTF_8)) }.getOrNull()
        if (e == null || e.id != id) {
            // 损坏/错位：删除，返 null 当缺失。
            f.delete(); return null
        }
        memory[id] = e
        return e.copy(fromCache = true)
    }

    /** 存：以 fromCache = false 写入内存层并落盘。 */
    @Synchronized
    fun put(expl: SentenceExplanation) {
        val stored = expl.copy(fromCache = false)
        memory[expl.id] = stored
        writeAtomic(file(expl.id), ExplainJsonCodec.encodeExplanation(stored))
    }

    /** 该句线程链（自动改问多轮；无或损坏返空，损坏文件删除）。 */
    @Synchronized
    fun thread(id: String): List<FollowUpMessage> {
        val f = threadFile(id)
        if (!f.isFile) return emptyList()
        return runCatching { ExplainJsonCodec.decodeThread(f.readText(Charsets.UTF_8)) }
            .getOrElse { f.delete(); emptyList() }
    }

    /** 追加一条到线程链（整线读-拼-写）。 */
    @Synchronized
    fun appendThread(id: String, msg: FollowUpMessage) {
        // If thread(id) found a corrupt file, it has already deleted it and returned empty, so the
        // new message starts a one-element thread.
        writeAtomic(threadFile(id), ExplainJsonCodec.encodeThread(thread(id) + msg))
    }

    /** 清该句线程链。 */
    @Synchronized
    fun clearThread(id: String) { threadFile(id).delete() }

    /** 清空：清内存层并删目录下全部 .json 文件。返删除数。 */
    @Synchronized
    fun clear(): Int {
        memory.clear()
        var n = 0
        // Only files actually deleted are counted, and leftover ".json.tmp" files do not match the
        // suffix, so they stay. listFiles gives null when dir is missing, which yields 0.
        dir.listFiles()?.forEach { if (it.isFile && it.name.endsWith(".json") && it.delete()) n++ }
        return n
    }

    /** 占用统计：解说文件数（不计 `.thread.json`）与全部 .json 文件总字节数。 */
    @Synchronized
    fun stats(): CacheStats {
        // Thread files also end in .json, so they add to the byte total but are excluded from the
        // entry count.
        val files = dir.listFiles()?.filter { it.isFile && it.name.endsWith(".json") }.orEmpty()
        return CacheStats(
            files.count { !it.name.endsWith(".thread.json") },
            files.sumOf { it.length() },
        )
    }

    /** 原子写：先写同目录 .tmp，再 renameTo 覆盖目标。 */
    private fun writeAtomic(target: File, text: String) {
        // The directory is created lazily here, on the first write.
        dir.mkdirs()
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        if (!tmp.renameTo(target)) {
            // renameTo 覆盖已存在目标在部分平台失败：先删目标再移。
            target.delete()
            tmp.renameTo(target)
        }
    }
}
