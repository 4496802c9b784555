/*
 * Holds one saved question-and-answer pair about a sentence, with its speaker, translation, scene
 * position and voice, rebuilding a VoiceRef only for a non-blank voice.
 */
package com.syvotia.core.ai

import com.syvotia.core.engine.VoiceRef

data class NotebookQaEntry(
    val id: String,
    val explanationId: String,
    val sentence: String,
    val speakerJp: String?,
    val officialCn: String?,
    val scene: Int,
    val lineNo: Int,
    val voice: String?,
    val voiceCharId: Int,
    val question: String,
    val answer: String,
    val createdAt: Long,
) {
    /** 保存时的语音引用；无语音或为空白时为 null。 */
    val voiceRef: VoiceRef? get() = voice?.takeIf { it.isNotBlank() }?.let { VoiceRef(it, voiceCharId) }
}
