/*
 * Builds the Q&A replay action by passing all three arguments to ReplayEntryVoice.
 */
package com.syvotia.android.ai

import com.syvotia.core.engine.VoiceRef

internal fun NotebookQaReplayVoice(
    voiceRef: VoiceRef,
    onReplayVoice: (VoiceRef) -> Unit,
    ai: AiLearningController,
): () -> Unit = ReplayEntryVoice(voiceRef, onReplayVoice, ai)
