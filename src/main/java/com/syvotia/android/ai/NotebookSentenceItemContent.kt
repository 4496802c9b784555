/*
 * Composes one row of the starred-sentences lazy list from its index, reading star state from the
 * controller and giving the card remembered handler objects that keep their identity across
 * recompositions while the controller, entry and callback stay equal.
 */
package com.syvotia.android.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syvotia.core.ai.NotebookSentenceEntry
import com.syvotia.core.engine.VoiceRef

/** Item content of the starred-sentences list: one [NotebookSentenceCard] per entry. */
class NotebookSentenceItemContent(
    private val items: List<NotebookSentenceEntry>,
    private val ai: AiLearningController,
    private val onReplayVoice: (VoiceRef) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        val starred = ai.isSentenceStarred(s.explanationId)
        // Copied to a local so the null check smart-casts; entries without a voice get no replay
        // handler.
        val ref = s.voiceRef
        NotebookSentenceCard(
            sentence = s,
            starred = starred,
            onToggleStar = remember(ai, s) { ToggleSentenceStar(ai, s) },
            onReplayVoice = if (ref != null) remember(onReplayVoice, ai, ref) { ReplaySentenceVoice(ref, onReplayVoice, ai) } else null,
            onOpenNotebook = remember(ai, s) { OpenSentenceNotebook(ai, s) },
        )
    }
}
