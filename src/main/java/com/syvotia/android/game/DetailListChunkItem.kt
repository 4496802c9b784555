/*
 * Wraps one semantic chunk as a lazy-list item, rendering it with ChunkCard and sending taps to
 * the controller's selectChunk.
 */
package com.syvotia.android.game

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syvotia.android.ai.AiLearningController
import com.syvotia.core.ai.SemanticChunk
import com.syvotia.core.ai.SentenceExplanation

class DetailListChunkItem(
    private val index: Int,
    private val chunk: SemanticChunk,
    private val explanation: SentenceExplanation,
    private val active: SemanticChunk?,
    private val controller: AiLearningController,
) {
    @Composable
    fun LazyItemScope.Content() {
        ChunkCard(
            index = index,
            chunk = chunk,
            explanation = explanation,
            active = active?.id == chunk.id,
            controller = controller,
            onSelect = remember(controller, chunk) { { controller.selectChunk(chunk) } },
        )
    }
}
