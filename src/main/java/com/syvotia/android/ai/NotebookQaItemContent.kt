package com.syvotia.android.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.syvotia.core.ai.NotebookQaEntry
import com.syvotia.core.ai.NotebookSentenceEntry
import com.syvotia.core.engine.VoiceRef

// (LazyItemScope, Int, Composer, Int) -> Unit
internal class NotebookQaItemContent(
    private val items: List<NotebookQaEntry>,
    private val sentenceById: Map<String, NotebookSentenceEntry>,
    private val onReplayVoice: (VoiceRef) -> Unit,
    private val ai: AiLearningController,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Draws Q&A row `index`; the lazy list must pass an index below items.size, or items[index]
     * throws.
     */
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = changed
        // Bits 6 hold the scope's flag: 4 if the composer reports it changed, 2 if it is the same.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(lazyItemScope)) 4 else 2)
        }
        // Bits 0x30 do the same for index: 0x20 changed, 0x10 same.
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
            composer.startReplaceGroup(1387688665)
            // An unknown explanationId gives null, which removes the sentence toggle and the
            // sentence's voice fallback.
            val e = sentenceById[item.explanationId]
            // The entry's own voice wins. Example: item.voiceRef null and sentence voiceRef set,
            // so replay plays the sentence's voice.
            val voiceRef = item.voiceRef ?: e?.voiceRef
            // The optional callbacks sit in their own groups, so a switch between null and
            // non-null keeps the remembered slots aligned.
            composer.startReplaceGroup(-370869871)
            val onReplay: (() -> Unit)? = if (voiceRef != null) {
                composer.startReplaceGroup(-370869169)
                // The callback is rebuilt when onReplayVoice, ai or voiceRef change; otherwise the
                // card receives the same instance.
                val invalid = composer.changed(onReplayVoice) or composer.changedInstance(ai) or
                    composer.changedInstance(voiceRef)
                var remembered = composer.rememberedValue()
                // Composer.Empty means nothing is stored in this slot yet.
                if (invalid || remembered === Composer.Empty) {
                    remembered = NotebookQaReplayVoice(voiceRef, onReplayVoice, ai)
                    composer.updateRememberedValue(remembered)
                }
                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                remembered as () -> Unit
            } else {
                null
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-370866380)
            val onToggle: (() -> Unit)? = if (e != null) {
                composer.startReplaceGroup(-370865833)
                val invalid = composer.changedInstance(ai) or composer.changedInstance(e)
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered = NotebookQaToggleSentence(ai, e)
                    composer.updateRememberedValue(remembered)
                }
                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                remembered as () -> Unit
            } else {
                null
            }
            composer.endReplaceGroup()
            NotebookQaCard(
                item,
                onReplay,
                onToggle,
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
