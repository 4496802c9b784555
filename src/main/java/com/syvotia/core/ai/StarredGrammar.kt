package com.syvotia.core.ai

import com.syvotia.core.engine.VoiceRef
import kotlinx.serialization.Serializable

/**
 * A starred grammar pattern together with the dialogue context it was starred from.
 */
@Serializable
data class StarredGrammar(
    val pattern: String,
    val explanation: String = "",
    val jlpt: String? = null,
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
    /** Voice reference built from a non-blank voice, or null otherwise. */
    val voiceRef: VoiceRef?
        get() = voice?.takeIf { it.isNotBlank() }?.let { VoiceRef(it, voiceCharId) }
}
