package com.syvotia.core.ai

import com.syvotia.core.engine.VoiceRef
import kotlinx.serialization.Serializable

/**
 * 句子筆記一筆學習資料。
 *
 * [explanationId] 與 [sentence] 為必填；其餘欄位皆有預設值。
 * [voice] 非空白時可由 [voiceRef] 取得語音來源。
 */
@Serializable
data class NotebookSentenceEntry(
    val explanationId: String,
    val scene: Int = 0,
    val lineNo: Int = 0,
    val voice: String? = null,
    val voiceCharId: Int = 0,
    val sentence: String,                 // 整句原文
    val speakerJp: String? = null,        // 發話者日文名
    val speakerCn: String? = null,        // 發話者中文名
    val officialCn: String? = null,       // 官方中文字幕；無 = null
    val translation: String = "",         // 整句翻譯
    val model: String = "",
    val createdAt: Long = 0L,
    val vocabCount: Int = 0,
    val grammarCount: Int = 0,
) {
    /** 語音來源（不含 lineNo）；[voice] 為 null 或空白時為 null。 */
    val voiceRef: VoiceRef?
        get() = voice?.takeIf { it.isNotBlank() }?.let { VoiceRef(it, voiceCharId) }
}
