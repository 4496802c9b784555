package com.syvotia.android.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.syvotia.android.game.Overlay
import com.syvotia.core.ai.AiPersonaSettings
import com.syvotia.core.ai.ExplainRequest
import com.syvotia.core.ai.FollowUpMessage
import com.syvotia.core.ai.JpSentence
import com.syvotia.core.ai.OfflineAiPack
import com.syvotia.core.ai.SemanticChunk
import com.syvotia.core.ai.SentenceExplanation
import com.syvotia.core.ai.SpanAlign
import com.syvotia.core.engine.DialogueLine
import com.syvotia.core.engine.LineRef
import com.syvotia.core.engine.VoiceRef

/**
 * State for the AI-breakdown overlay. Observable holder: the UI re-draws when the
 * sentence explanation arrives, the active chunk changes, or the conversation thread grows.
 */
class AiBreakdownState(
    val line: DialogueLine?,          // null when not opened from a dialogue line
    val sentence: JpSentence,
    val speakerJp: String?,
    val speakerCn: String?,
    val officialCn: String?,
    val contextBefore: List<String>,
    val sceneHint: String,
    val voice: VoiceRef?,
    val returnTo: Overlay,
    val isSample: Boolean = false,
    val returnToNotebook: Boolean = false, // closing returns to the notebook
    val slideIn: Boolean = true,      // slide the overlay in when shown
) {
    // The line being explained, for cursor-follow. Null when there is no dialogue line.
    val cursorRef: LineRef? = line?.ref

    /**
     * Every derived view (explanation, shownExplanation, isSkeleton, activeChunk) reads this one
     * value, so changing it redraws them all together. Starting at Idle means nothing is drawn
     * until a request runs. The explicit type argument types the state as AiStatus, so Loading or
     * Ready can be assigned later.
     */
    var status: AiStatus by mutableStateOf<AiStatus>(AiStatus.Idle)

    /** The char index in [sentence] the bubble is anchored to (null = sentence root). */
    var focusCharIndex: Int? by mutableStateOf<Int?>(null)
    /** Explicitly-selected chunk id. */
    var selectedChunkId: String? by mutableStateOf<String?>(null)

    /** Scroll anchor for the translation column. Kept in Compose `State` so changes are observed. */
    var focusFromSentence: Int by mutableIntStateOf(0)

    /** The conversation (Q&A), grows with each follow-up. */
    var thread: List<FollowUpMessage> by mutableStateOf<List<FollowUpMessage>>(emptyList())
    /** Non-null while a follow-up is in flight. */
    var pendingQuestion: String? by mutableStateOf<String?>(null)
    /** The error behind a failed follow-up. */
    var followUpError: String? by mutableStateOf<String?>(null)
    /** The question that failed, kept for retry. */
    var failedQuestion: String? by mutableStateOf<String?>(null)
    /** A transient, non-blocking notice. */
    var notice: String? by mutableStateOf<String?>(null)

    /** True only while a follow-up question is pending. */
    val followUpPending: Boolean get() = pendingQuestion != null

    /** True when the loaded explanation is the bundled offline-pack answer, not a live AI call. */
    val isFromOfflinePack: Boolean
        get() = OfflineAiPack.isPackExplanation(explanation)

    /** The loaded answer, or null while loading / idle. */
    val explanation: SentenceExplanation? get() = (status as? AiStatus.Ready)?.expl

    /**
     * What to actually draw: the loaded answer, or the skeleton while the request is
     * in flight. Null when neither is available.
     */
    val shownExplanation: SentenceExplanation? get() = explanation ?: (status as? AiStatus.Loading)?.skeleton

    /** True when the sentence card is drawing the interim skeleton, not a real answer. */
    val isSkeleton: Boolean get() = explanation == null && status is AiStatus.Loading

    /** The chunk currently anchored by the bubble. */
    val activeChunk: SemanticChunk?
        get() {
            // Only a Ready answer yields chunks here, so the bubble stays hidden while the
            // skeleton is drawn during Loading.
            val expl = explanation ?: return null
            // An explicit selection wins over the char anchor. An id not found in the loaded
            // chunks falls through to the char lookup instead of hiding the bubble. The inner
            // return leaves the getter, because let is inline.
            selectedChunkId?.let { id -> expl.chunks.firstOrNull { it.id == id }?.let { return it } }
            // The char-index match is returned as is, so a null from SpanAlign also hides the
            // bubble.
            this@AiBreakdownState.focusCharIndex?.let { return SpanAlign.findChunkAtChar(expl.chunks, it) }
            return null // nothing selected → bubble hidden
        }

    /** Build the current context for (re)dispatching the explain call. */
    fun request(persona: AiPersonaSettings, force: Boolean): ExplainRequest =
        ExplainRequest(
            sentence = sentence.text,
            contextBefore = contextBefore,
            speakerJp = speakerJp,
            speakerCn = speakerCn,
            officialCnTranslation = officialCn,
            sceneHint = sceneHint,
            focusCharIndex = focusCharIndex,
            scriptRuby = sentence.scriptRuby,
            persona = persona,
            force = force,
        )
}
