/*
 * Renders one grammar point as a lazy-list item through GrammarCard, reading its starred state
 * from the controller and toggling the star through it.
 */
package com.syvotia.android.game

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syvotia.android.ai.AiLearningController
import com.syvotia.core.ai.GrammarPoint
import com.syvotia.core.ai.SentenceExplanation

class DetailListGrammarItem(
    private val point: GrammarPoint,
    private val explanation: SentenceExplanation,
    private val controller: AiLearningController,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The toggle lambda is remembered per controller, point and explanation, so recomposition
        // reuses it; the explanation travels with the point into the toggle.
        val onStar = remember<() -> Unit>(controller, point, explanation) { { controller.toggleGrammarStar(point, explanation) } }
        GrammarCard(
            g = point,
            explanation = explanation,
            starred = controller.isGrammarStarred(point),
            onStar = onStar,
        )
    }
}
