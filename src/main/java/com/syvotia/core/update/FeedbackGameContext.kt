/*
 * Builds a snapshot of the current game scene to attach to feedback. fromDialogue decodes a
 * DialogueLine's Japanese and Chinese text and speaker names through JpSentence with one shared
 * decoder. It trims every optional string and turns blank ones into null. summaryBadge turns the
 * stored fields into a one-line label.
 */
package com.syvotia.core.update

import com.syvotia.core.ai.JpSentence
import com.syvotia.core.engine.DialogueLine
import com.syvotia.core.text.BilingualTextDecoder
import com.syvotia.core.text.TextLang

/**
 * 反馈可附加的「当前游戏现场」快照。
 *
 * 记录 scene / line / 双语原文 / 语音文件 / 窗口状态。
 * 除 scene 外所有字段可空: 非游戏态也能用 [fromDialogue] 构造, 只是信息更少。
 */
data class FeedbackGameContext(
    val scene: String,
    val sceneTitle: String? = null,
    val lineNo: Int? = null,
    val token: Int? = null,
    val speaker: String? = null,
    val textJp: String? = null,
    val textCn: String? = null,
    val voiceFile: String? = null,
    val windowMode: String? = null,
    val displayLang: String? = null,
    val textScalePercent: Int? = null,
    val inReplayMode: Boolean = false,
) {
    /**
     * 单行摘要, 例如 "AC_TS01 · #3221 · 回想".
     * 标题为空白时用 scene 代替; 行号为负时省略.
     */
    fun summaryBadge(): String = buildString {
        // Trimming happens after the fallback, so the title wins whenever it has any non-blank
        // character.
        append((sceneTitle?.takeIf { it.isNotBlank() } ?: scene).trim())
        // fromDialogue already turns negative numbers into null, so this check only matters for
        // instances built directly through the constructor.
        lineNo?.takeIf { it >= 0 }?.let { append(" · #").append(it) }
        if (inReplayMode) append(" · 回想")
    }

    companion object {
        fun fromDialogue(
            scene: String,
            line: DialogueLine?,
            decoder: BilingualTextDecoder = BilingualTextDecoder(),
            sceneTitle: String? = null,
            windowMode: String? = null,
            displayLang: String? = null,
            textScalePercent: Int? = null,
            inReplayMode: Boolean = false,
        ): FeedbackGameContext {
            // A line whose decoded Japanese text trims to empty is stored with a null textJp, the
            // same as when no line is given.
            val textJp = line?.let { JpSentence.fromRich(it.jp, decoder).text.trim().ifEmpty { null } }
            // A null from officialCn and an empty result both end as a null textCn.
            val textCn = line?.let { JpSentence.officialCn(it.cn, decoder)?.trim()?.ifEmpty { null } }
            val speakerJp = line?.let { JpSentence.speaker(it.speakerJp, decoder, TextLang.JP)?.trim()?.ifEmpty { null } }
            val speakerCn = line?.let { JpSentence.speaker(it.speakerCn, decoder, TextLang.CN)?.trim()?.ifEmpty { null } }
            // 中日说话人不同时合并为 "中文 (日文)"
            val speaker = when {
                // Chinese "A" and Japanese "B" give "A (B)"; identical names give just "A".
                speakerCn != null && speakerJp != null && speakerCn != speakerJp ->
                    "$speakerCn ($speakerJp)"
                // Chinese is preferred; with no Chinese name the Japanese one is used, and the
                // speaker is null when both are null.
                speakerCn != null -> speakerCn
                else -> speakerJp
            }
            return FeedbackGameContext(
                scene = scene.trim(),
                sceneTitle = sceneTitle?.trim()?.ifEmpty { null },
                lineNo = line?.ref?.lineNo?.takeIf { it >= 0 },
                token = line?.ref?.token?.takeIf { it >= 0 },
                speaker = speaker,
                textJp = textJp,
                textCn = textCn,
                voiceFile = line?.ref?.voice?.file?.trim()?.ifEmpty { null },
                windowMode = windowMode?.trim()?.ifEmpty { null },
                displayLang = displayLang?.trim()?.ifEmpty { null },
                textScalePercent = textScalePercent,
                inReplayMode = inReplayMode,
            )
        }
    }
}
