/*
 * The learning notebook: one tab per NotebookTab listing the vocabulary, grammar, explained
 * sentences and follow-up Q&A kept by NotebookStore, read through AiLearningController and re-read
 * whenever its notebookRevision moves. Rows are drawn by the Notebook*ItemContent classes; a card
 * toggles stars, replays the line's voice and opens its saved explanation in the AI panel.
 */
package com.syvotia.android.ai

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvotia.android.ui.CloseButton
import com.syvotia.android.ui.Segmented
import com.syvotia.android.ui.Wa2Colors
import com.syvotia.android.ui.relativeTimeText
import com.syvotia.android.ui.screenSafePadding
import com.syvotia.core.ai.NotebookQaEntry
import com.syvotia.core.ai.NotebookSentenceEntry
import com.syvotia.core.ai.StarredGrammar
import com.syvotia.core.ai.StarredVocab
import com.syvotia.core.engine.VoiceRef

/** Japanese text in the notebook: the ja locale picks the Japanese forms of shared CJK glyphs. */
internal val NB_JP_STYLE = TextStyle(localeList = LocaleList("ja-JP"))

private val NB_CARD = Color(0x66203050)
private val NB_GOLD = Color(0xFFFFC870)

/**
 * Replays a notebook line's voice: through the running game session when there is one, otherwise
 * through the screen's own [onReplayVoice].
 */
internal fun replayNotebookVoice(onReplayVoice: (VoiceRef) -> Unit, ai: AiLearningController, voiceRef: VoiceRef) {
    if (!ai.replayVoice(voiceRef)) onReplayVoice(voiceRef)
}

/**
 * The notebook screen. Back and ✕ close it through [AiLearningController.closeNotebook].
 *
 * @param onReplayVoice plays a voice when no game session is running.
 */
@Composable
fun NotebookScreen(
    ai: AiLearningController,
    onReplayVoice: (VoiceRef) -> Unit = {},
) {
    BackHandler { ai.closeNotebook() }
    var tab by rememberSaveable { mutableStateOf(NotebookTab.VOCAB) }
    // Every star, record or follow-up bumps the revision, so the lists are read again.
    val revision = ai.notebookRevision
    val sentences = remember(revision) { ai.notebook.sentences() }
    val sentenceById = remember(sentences) { sentences.associateBy { it.explanationId } }
    val vocab = remember(revision) { ai.notebook.allVocab() }
    val grammar = remember(revision) { ai.notebook.allGrammar() }
    val qa = remember(revision) { ai.notebook.allQa() }

    val vocabContent = remember(vocab, sentenceById, ai, onReplayVoice) { NotebookVocabItemContent(vocab, sentenceById, ai, onReplayVoice) }
    val grammarContent = remember(grammar, sentenceById, ai, onReplayVoice) { NotebookGrammarItemContent(grammar, sentenceById, ai, onReplayVoice) }
    val sentenceContent = remember(sentences, ai, onReplayVoice) { NotebookSentenceItemContent(sentences, ai, onReplayVoice) }
    val qaContent = remember(qa, sentenceById, onReplayVoice, ai) { NotebookQaItemContent(qa, sentenceById, onReplayVoice, ai) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Wa2Colors.Night)
            // Taps on empty space must not reach the screen below.
            .clickable(remember { MutableInteractionSource() }, indication = null) { }
            .screenSafePadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("📒 学习记录 Notebook", color = Wa2Colors.Text, fontSize = 20.sp, modifier = Modifier.weight(1f))
            CloseButton { ai.closeNotebook() }
        }
        val counts = mapOf(
            NotebookTab.VOCAB to vocab.size,
            NotebookTab.GRAMMAR to grammar.size,
            NotebookTab.SENTENCES to sentences.size,
            NotebookTab.QA to qa.size,
        )
        Segmented(NotebookTab.entries.map { it to "${it.label} ${counts[it]}" }, tab, { tab = it }, Modifier.fillMaxWidth())
        if (counts[tab] == 0) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    "还没有记录。在游戏中点 ✨ AI 解读一句后，这里会出现它的生词、语法和追问。\nNothing here yet.",
                    color = Wa2Colors.TextDim, fontSize = 14.sp,
                )
            }
        } else {
            // Each tab is its own list, with its own scroll position.
            key(tab) {
                LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    when (tab) {
                        NotebookTab.VOCAB -> items(
                            count = vocab.size,
                            key = NotebookVocabItemKey({ it.lemma }, vocab),
                            contentType = NotebookVocabItemContentType(NotebookVocabItemNoContentType, vocab),
                        ) { i -> vocabContent(this, i) }
                        NotebookTab.GRAMMAR -> items(
                            count = grammar.size,
                            key = ItemKeyAt({ it.pattern }, grammar),
                            contentType = ItemContentTypeAt(NotebookGrammarItemNoContentType, grammar),
                        ) { i -> grammarContent(this, i) }
                        NotebookTab.SENTENCES -> items(
                            count = sentences.size,
                            key = NotebookSentenceItemKey({ it.explanationId }, sentences),
                            contentType = NotebookSentenceItemContentType(DefaultContentType, sentences),
                        ) { i -> sentenceContent(this, i) }
                        NotebookTab.QA -> items(
                            count = qa.size,
                            key = NotebookQaItemKey({ it.id }, qa),
                            contentType = NotebookQaItemContentType(NotebookQaItemNoContentType, qa),
                        ) { i -> qaContent(this, i) }
                    }
                }
            }
        }
    }
}

/** Card frame of the notebook rows; a tap on it runs [onOpen] when there is one. */
@Composable
private fun NotebookCardFrame(onOpen: (() -> Unit)?, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(NB_CARD)
            .border(1.dp, Wa2Colors.AccentDim.copy(alpha = 0.6f), shape)
            .then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) { content() }
}

@Composable
private fun NotebookStar(starred: Boolean, onToggle: () -> Unit) {
    Box(Modifier.heightIn(min = 40.dp).widthIn(min = 40.dp).clickable(onClick = onToggle), contentAlignment = Alignment.Center) {
        Text(if (starred) "★" else "☆", color = if (starred) NB_GOLD else Wa2Colors.TextDim, fontSize = 20.sp)
    }
}

/** The row of small actions under a card: voice replay and the source sentence's star. */
@Composable
private fun NotebookActions(onReplay: (() -> Unit)?, onToggleSentence: (() -> Unit)?) {
    if (onReplay == null && onToggleSentence == null) return
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onReplay != null) {
            Text("🔊 重听 Replay", color = Wa2Colors.Accent, fontSize = 13.sp,
                modifier = Modifier.heightIn(min = 40.dp).clickable(onClick = onReplay).padding(vertical = 10.dp))
        }
        if (onToggleSentence != null) {
            Text("☆ 收藏例句 Star sentence", color = Wa2Colors.Accent, fontSize = 13.sp,
                modifier = Modifier.heightIn(min = 40.dp).clickable(onClick = onToggleSentence).padding(vertical = 10.dp))
        }
    }
}

/** The example sentence of a starred item with its speaker and official translation. */
@Composable
private fun NotebookExample(sentence: String, speakerJp: String?, officialCn: String?) {
    if (sentence.isBlank()) return
    Text(
        (speakerJp?.let { "$it：" } ?: "") + sentence,
        color = Wa2Colors.TextDim, fontSize = 13.sp, style = NB_JP_STYLE,
    )
    officialCn?.takeIf { it.isNotBlank() }?.let { Text(it, color = Wa2Colors.TextDim, fontSize = 12.sp) }
}

/** An explained sentence: speaker, text, translation, counts and age; a tap opens its explanation. */
@Composable
internal fun NotebookSentenceCard(
    sentence: NotebookSentenceEntry,
    starred: Boolean,
    onToggleStar: () -> Unit,
    onReplayVoice: (() -> Unit)?,
    onOpenNotebook: () -> Unit,
) {
    NotebookCardFrame(onOpenNotebook) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                (sentence.speakerJp?.let { "$it：" } ?: "") + sentence.sentence,
                color = Wa2Colors.Text, fontSize = 16.sp, style = NB_JP_STYLE,
                modifier = Modifier.weight(1f),
            )
            NotebookStar(starred, onToggleStar)
        }
        if (sentence.translation.isNotBlank()) Text(sentence.translation, color = Wa2Colors.Text, fontSize = 13.sp)
        sentence.officialCn?.takeIf { it.isNotBlank() }?.let { Text("官方 $it", color = Wa2Colors.TextDim, fontSize = 12.sp) }
        Text(
            "词汇 ${sentence.vocabCount} · 语法 ${sentence.grammarCount} · ${relativeTimeText(sentence.createdAt, CurrentTimeMillis())}",
            color = Wa2Colors.TextDim, fontSize = 11.sp,
        )
        NotebookActions(onReplayVoice, null)
    }
}

/** A vocabulary item: lemma and reading, part of speech, meaning, notes and its example line. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NotebookVocabCard(
    v: StarredVocab,
    starred: Boolean,
    entry: NotebookSentenceEntry?,
    onToggleStar: () -> Unit,
    onReplay: (() -> Unit)?,
    onToggleSentence: (() -> Unit)?,
    onOpenNotebook: (() -> Unit)? = null,
) {
    val lemma = remember(v) { NotebookVocabCardLemmaContent(v) }
    NotebookCardFrame(onOpenNotebook) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FlowRow(Modifier.weight(1f)) { lemma(this) }
            NotebookStar(starred, onToggleStar)
        }
        val tags = listOfNotNull(v.surface.takeIf { it != v.lemma }, v.partOfSpeech, v.conjugation, v.jlpt)
        Text(tags.joinToString(" · "), color = Wa2Colors.TextDim, fontSize = 12.sp, style = NB_JP_STYLE)
        if (v.meaning.isNotBlank()) Text(v.meaning, color = Wa2Colors.Text, fontSize = 14.sp)
        v.notes?.takeIf { it.isNotBlank() }?.let { Text(it, color = Wa2Colors.TextDim, fontSize = 12.sp) }
        NotebookExample(v.exampleSentence.ifBlank { entry?.sentence.orEmpty() }, v.speakerJp, v.officialCn)
        NotebookActions(onReplay, onToggleSentence)
    }
}

/** A grammar pattern: level, explanation and its example line. */
@Composable
internal fun NotebookGrammarCard(
    g: StarredGrammar,
    starred: Boolean,
    entry: NotebookSentenceEntry?,
    onToggleStar: () -> Unit,
    onReplay: (() -> Unit)?,
    onToggleSentence: (() -> Unit)?,
    onOpenNotebook: (() -> Unit)? = null,
) {
    NotebookCardFrame(onOpenNotebook) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(g.pattern, color = Wa2Colors.Text, fontSize = 16.sp, fontWeight = FontWeight.Medium, style = NB_JP_STYLE,
                modifier = Modifier.weight(1f))
            g.jlpt?.let { Text(it, color = Wa2Colors.Name, fontSize = 12.sp) }
            NotebookStar(starred, onToggleStar)
        }
        if (g.explanation.isNotBlank()) Text(g.explanation, color = Wa2Colors.Text, fontSize = 13.sp)
        NotebookExample(g.exampleSentence.ifBlank { entry?.sentence.orEmpty() }, g.speakerJp, g.officialCn)
        NotebookActions(onReplay, onToggleSentence)
    }
}

/** A follow-up question with its answer and the line it was asked about. */
@Composable
internal fun NotebookQaCard(
    item: NotebookQaEntry,
    onReplay: (() -> Unit)?,
    onToggleSentence: (() -> Unit)?,
    onOpenNotebook: (() -> Unit)? = null,
) {
    NotebookCardFrame(onOpenNotebook) {
        Text("Q: ${item.question}", color = Wa2Colors.Accent, fontSize = 14.sp)
        Text(item.answer, color = Wa2Colors.Text, fontSize = 14.sp)
        NotebookExample(item.sentence, item.speakerJp, item.officialCn)
        Text(relativeTimeText(item.createdAt, CurrentTimeMillis()), color = Wa2Colors.TextDim, fontSize = 11.sp)
        NotebookActions(onReplay, onToggleSentence)
    }
}
