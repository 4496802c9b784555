/*
 * Renders the grammar section header for a lazy list, labelled with the number of grammar points
 * in the explanation.
 */
package com.syvotia.android.game

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.syvotia.core.ai.SentenceExplanation

class DetailListGrammarHeader(
    private val explanation: SentenceExplanation,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeader("语法 Grammar (${explanation.grammar.size})")
    }
}
