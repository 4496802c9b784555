/*
 * Renders the vocab section header for a lazy list, labelled with the number of vocab entries in
 * the explanation.
 */
package com.syvotia.android.game

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.syvotia.core.ai.SentenceExplanation

class DetailListVocabHeader(
    private val explanation: SentenceExplanation,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeader("词汇 Vocab (${explanation.vocab.size})")
    }
}
