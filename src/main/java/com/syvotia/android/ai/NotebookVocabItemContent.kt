package com.syvotia.android.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.syvotia.core.ai.NotebookSentenceEntry
import com.syvotia.core.ai.StarredVocab
import com.syvotia.core.engine.VoiceRef

// (LazyItemScope, Int, Composer, Int) -> Unit
internal class NotebookVocabItemContent(
    private val items: List<StarredVocab>,
    private val sentenceById: Map<String, NotebookSentenceEntry>,
    private val ai: AiLearningController,
    private val onReplayVoice: (VoiceRef) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Draws vocab row `index`; index must be below items.size.
     */
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = changed
        // Bits 6 hold the scope flag (4 changed, 2 same); bits 0x30 hold the index flag (0x20
        // changed, 0x10 same).
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(lazyItemScope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            changed = changed or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The row is skipped only when the flags report both arguments unchanged and the composer
        // allows skipping.
        if ((changed and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val item = items[index]
            composer.startReplaceGroup(1384124812)
            // A missing sentence leaves entry null, which hides the sentence toggle and drops the
            // voice fallback.
            val entry = sentenceById[item.explanationId]
            // The starred state is read from ai.notebook by lemma on every composition and is not
            // remembered.
            val vocabToggle = ai.notebook.isVocabStarred(item.lemma)
            composer.startReplaceGroup(-370979052)
            // Unlike replay, the star callback is never null; it is rebuilt when ai or the item
            // instance changes.
            val starInvalid = composer.changedInstance(ai) or composer.changedInstance(item)
            var rememberedStar = composer.rememberedValue()
            if (starInvalid || rememberedStar === Composer.Empty) {
                rememberedStar = NotebookVocabToggleStar(ai, item)
                composer.updateRememberedValue(rememberedStar)
            }
            @Suppress("UNCHECKED_CAST")
            val onToggleStar = rememberedStar as () -> Unit
            composer.endReplaceGroup()
            // The vocab's own voice wins over the sentence's, and replay is null when neither has
            // one.
            val voiceRef = item.voiceRef ?: entry?.voiceRef
            composer.startReplaceGroup(-370976495)
            val onReplay: (() -> Unit)? = if (voiceRef != null) {
                composer.startReplaceGroup(-370975793)
                // The callback is rebuilt when onReplayVoice, ai or voiceRef change, so it never
                // replays an old voice.
                val invalid = composer.changed(onReplayVoice) or composer.changedInstance(ai) or
                    composer.changedInstance(voiceRef)
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered = NotebookVocabReplayVoice(voiceRef, onReplayVoice, ai)
                    composer.updateRememberedValue(remembered)
                }
                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                remembered as () -> Unit
            } else {
                null
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-370973004)
            val onToggleSentence: (() -> Unit)? = if (entry != null) {
                composer.startReplaceGroup(-370972457)
                val invalid = composer.changedInstance(ai) or composer.changedInstance(entry)
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered = NotebookVocabToggleSentence(ai, entry)
                    composer.updateRememberedValue(remembered)
                }
                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                remembered as () -> Unit
            } else {
                null
            }
            composer.endReplaceGroup()
            NotebookVocabCard(
                item,
                vocabToggle,
                entry,
                onToggleStar,
                onReplay,
                onToggleSentence,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
