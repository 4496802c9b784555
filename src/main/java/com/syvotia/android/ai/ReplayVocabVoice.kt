package com.syvotia.android.ai

import com.syvotia.core.engine.VoiceRef

/** Voice-replay handler for a vocab entry; goes through [replayNotebookVoice]. */
internal class ReplayVocabVoice(
    private val voiceRef: VoiceRef,
    private val onReplayVoice: (VoiceRef) -> Unit,
    private val ai: AiLearningController,
) : () -> Unit {
    /**
     * Hands the captured callback, controller and ref to replayNotebookVoice unchanged.
     */
    override fun invoke() = replayNotebookVoice(onReplayVoice, ai, voiceRef)
}
