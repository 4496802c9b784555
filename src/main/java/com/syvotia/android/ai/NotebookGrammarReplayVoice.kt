/*
 * Builds the grammar replay action by passing all three arguments to ReplayGrammarVoice.
 */
package com.syvotia.android.ai

import com.syvotia.core.engine.VoiceRef

internal fun NotebookGrammarReplayVoice(
    voiceRef: VoiceRef,
    onReplayVoice: (VoiceRef) -> Unit,
    ai: AiLearningController,
): () -> Unit = ReplayGrammarVoice(voiceRef, onReplayVoice, ai)
