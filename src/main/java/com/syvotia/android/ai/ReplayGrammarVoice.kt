package com.syvotia.android.ai

import com.syvotia.core.engine.VoiceRef

/** Voice-replay handler for a grammar entry; goes through [replayNotebookVoice]. */
internal class ReplayGrammarVoice(
    private val voiceRef: VoiceRef,
    private val onReplayVoice: (VoiceRef) -> Unit,
    private val ai: AiLearningController,
) : () -> Unit {
    /**
     * Hands the captured callback, controller and ref to replayNotebookVoice unchanged.
     */
    override fun invoke() = replayNotebookVoice(onReplayVoice, ai, voiceRef)
}
