/*
 * Bundles one save's state (script VM snapshot, stage, audio, current line, backlog, pending
 * choices, previews and thumbnail) and converts it to and from JSON text through the shared JSON
 * instance.
 */
package com.syvotia.core.engine

import com.syvotia.core.script.VmSnapshot
import kotlinx.serialization.Serializable

@Serializable
data class SaveData(
    val version: Int = 1,
    val timestamp: Long,
    val scene: String,            // 显示用场景名
    val previewJp: String = "",
    val previewCn: String = "",
    val vm: VmSnapshot,
    val stage: StageState,
    val audio: AudioState,
    val message: LineRef? = null,
    val voiceScene: Int = 0,
    val speakerToken: Int = -1,
    val pendingChoices: List<Int> = emptyList(),
    val backlog: List<LineRef> = emptyList(),
    val thumbnail: String? = null,
) {
    fun toJson(): String = JSON.encodeToString(serializer(), this)

    companion object {
        // Fields with defaults may be absent from the text, but a missing timestamp, scene, vm,
        // stage or audio makes decoding throw.
        fun fromJson(text: String): SaveData = JSON.decodeFromString(serializer(), text)
    }
}
