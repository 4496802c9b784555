/*
 * Renders one Q&A row. The index picks a NotebookQaEntry, and its explanationId looks up an
 * optional sentence entry. Unlike the grammar and vocabulary rows there is no star toggle, so the
 * card gets only replay, sentence-toggle and open-notebook actions, each remembered against its
 * inputs.
 */
package com.syvotia.android.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syvotia.core.ai.NotebookQaEntry
import com.syvotia.core.ai.NotebookSentenceEntry
import com.syvotia.core.engine.VoiceRef

/** Item content of the Q&A list: one [NotebookQaCard] per row. */
internal class NotebookQaItemContent(
    private val items: List<NotebookQaEntry>,
    private val sentenceById: Map<String, NotebookSentenceEntry>,
    private val onReplayVoice: (VoiceRef) -> Unit,
    private val ai: AiLearningController,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // An id that is absent from sentenceById leaves entry null, which turns off both the
        // sentence toggle and the notebook link.
        val entry = sentenceById[item.explanationId]
        val voiceRef = item.voiceRef ?: entry?.voiceRef
        val onReplay = if (voiceRef != null) remember(onReplayVoice, ai, voiceRef) { NotebookQaReplayVoice(voiceRef, onReplayVoice, ai) } else null
        val onToggle = if (entry != null) remember(ai, entry) { NotebookQaToggleSentence(ai, entry) } else null
        val onOpenNotebook = if (entry != null) remember(ai, entry) { OpenEntryNotebook(ai, entry) } else null
        NotebookQaCard(
            item = item,
            onReplay = onReplay,
            onToggleSentence = onToggle,
            onOpenNotebook = onOpenNotebook,
        )
    }
}
