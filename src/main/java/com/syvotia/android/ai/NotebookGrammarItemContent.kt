/*
 * Renders one grammar row of a lazy list. The row index picks a StarredGrammar, and its
 * explanationId looks up an optional sentence entry. The star state comes from the controller's
 * notebook. Every callback is built inside remember, so the card keeps the same lambda objects
 * until their keys change.
 */
package com.syvotia.android.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syvotia.core.ai.NotebookSentenceEntry
import com.syvotia.core.ai.StarredGrammar
import com.syvotia.core.engine.VoiceRef

/** Item content of the grammar list: one [NotebookGrammarCard] per row. */
internal class NotebookGrammarItemContent(
    private val items: List<StarredGrammar>,
    private val sentenceById: Map<String, NotebookSentenceEntry>,
    private val ai: AiLearningController,
    private val onReplayVoice: (VoiceRef) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index must lie within items, or List.get throws.
        val item = items[index]
        val entry = sentenceById[item.explanationId]
        val starred = ai.notebook.isGrammarStarred(item.pattern)
        val onToggleStar = remember(ai, item) { NotebookGrammarToggleStar(ai, item) }
        // The item's own voiceRef wins and the entry's is only a fallback; with neither, the card
        // gets no replay action.
        val voiceRef = item.voiceRef ?: entry?.voiceRef
        val onReplay = if (voiceRef != null) remember(onReplayVoice, ai, voiceRef) { NotebookGrammarReplayVoice(voiceRef, onReplayVoice, ai) } else null
        val onToggleSentence = if (entry != null) remember(ai, entry) { NotebookGrammarToggleSentence(ai, entry) } else null
        val onOpenNotebook = if (entry != null) remember(ai, entry) { OpenGrammarNotebook(ai, entry) } else null
        NotebookGrammarCard(
            g = item,
            starred = starred,
            entry = entry,
            onToggleStar = onToggleStar,
            onReplay = onReplay,
            onToggleSentence = onToggleSentence,
            onOpenNotebook = onOpenNotebook,
        )
    }
}
