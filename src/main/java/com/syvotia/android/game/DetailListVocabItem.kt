/*
 * Renders one vocab entry as a lazy-list item through VocabCard, wiring star toggling and chunk
 * selection to the controller.
 */
package com.syvotia.android.game

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syvotia.android.ai.AiLearningController
import com.syvotia.core.ai.SentenceExplanation
import com.syvotia.core.ai.SpanAlign
import com.syvotia.core.ai.VocabEntry

class DetailListVocabItem(
    private val entry: VocabEntry,
    private val controller: AiLearningController,
    private val explanation: SentenceExplanation,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Both callbacks are remembered on their inputs so VocabCard gets the same lambdas across
        // recompositions.
        val onStar = remember<() -> Unit>(controller, entry, explanation) { { controller.toggleVocabStar(entry, explanation) } }
        // The chunk is looked up first by the character at the entry's span start, so position
        // wins over id listing when both would match.
        val onSelect = remember<() -> Unit>(explanation, entry, controller) {
            {
                // Fall back to the first chunk that lists this vocab entry
                val ch = SpanAlign.findChunkAtChar(explanation.chunks, entry.span.start)
                    ?: explanation.chunks.firstOrNull { entry.id in it.vocabIds }
                // If neither lookup finds a chunk, the tap does nothing.
                ch?.let(controller::selectChunk)
            }
        }
        VocabCard(
            v = entry,
            starred = controller.isVocabStarred(entry),
            onStar = onStar,
            onSelect = onSelect,
        )
    }
}
