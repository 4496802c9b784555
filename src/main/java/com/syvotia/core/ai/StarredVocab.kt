/*
 * Holds one starred vocabulary entry as a serializable record, where surface falls back to lemma
 * and a playable voice reference is derived from the voice fields.
 */
package com.syvotia.core.ai

import com.syvotia.core.engine.VoiceRef
import kotlinx.serialization.Serializable

/**
 * Starred vocabulary entry, stored together with its display fields.
 */
@Serializable
data class StarredVocab(
    val lemma: String,
    val reading: String = "",
    val surface: String = lemma,
    val meaning: String = "",
    val partOfSpeech: String = "other",
    val conjugation: String? = null,
    val jlpt: String? = null,
    val pitchAccent: Int? = null,
    val notes: String? = null,
    val exampleSentence: String = "",
    val officialCn: String? = null,
    val speakerJp: String? = null,
    val scene: Int = 0,
    val lineNo: Int = 0,
    val voice: String? = null,
    val voiceCharId: Int = 0,
    val explanationId: String = "",
    val starredAt: Long = 0L,
) {
    /**
     * Recomputed on each read and not serialized, since it has no backing field. Yields null when
     * voice is null or blank; otherwise voice "a01" with voiceCharId 3 gives VoiceRef("a01", 3).
     */
    val voiceRef: VoiceRef? get() = voice?.takeIf { it.isNotBlank() }?.let {
        VoiceRef(it, voiceCharId)
    }
}
