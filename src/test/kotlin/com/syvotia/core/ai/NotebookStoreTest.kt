package com.syvotia.core.ai

import com.syvotia.core.engine.LineRef
import com.syvotia.core.engine.VoiceRef
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class NotebookStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private val expl = AiSampleExplanation.build(now = 5_000)
    private val ref = LineRef("1001", token = 3, lineNo = 12, voice = VoiceRef("1001_0012_01.OGG", 2))

    @Test
    fun recordsStarsThreadsAndExportsAnkiTsv() {
        val dir = tmp.newFolder("notebook")
        val store = NotebookStore(dir)
        val row = store.recordSentence(ref, expl)!!
        assertEquals(1001, row.scene)
        assertEquals(expl.translation, row.translation)
        // Re-explaining keeps one row; offline fallbacks are never recorded.
        store.recordSentence(null, expl)
        assertEquals(1, store.sentences().size)
        assertEquals(12, store.sentences()[0].lineNo)
        assertNull(store.recordSentence(null, OfflineExplainer.build(AiSampleExplanation.request())))
        assertEquals(expl.copy(fromCache = true), store.loadExplanation(expl.id))

        assertTrue(store.toggleSentenceStar(expl.id))
        val vocab = expl.vocab.first { it.lemma == "雪" }
        assertTrue(store.toggleVocabStar(vocab, expl, ref, now = 7_000))
        assertTrue(store.toggleGrammarStar(expl.grammar[0], expl, ref, now = 8_000))
        val q = FollowUpMessage("q1", "user", "「だね」是什么语气？", 9_000)
        val a = FollowUpMessage("a1", "model", "随意的确认语气。", 9_001)
        store.saveThread(expl.id, listOf(q, a))

        // A second store on the same folder reads everything back from disk.
        val again = NotebookStore(dir)
        assertTrue(again.isSentenceStarred(expl.id))
        assertTrue(again.isVocabStarred("雪"))
        assertEquals(7_000, again.stars().vocab.single().starredAt)
        assertEquals(listOf(NotebookQaEntry("${expl.id}_a1", expl.id, expl.sentence, expl.speakerJp, expl.officialCnTranslation,
            1001, 12, "1001_0012_01.OGG", 2, q.text, a.text, 9_001)), again.allQa())

        val starred = again.exportAnkiTsv(onlyStarred = true).lines().filter { it.isNotEmpty() }.map { it.split('\t') }
        assertEquals(2, starred.size)
        assertEquals(listOf("雪", "ゆき", "名词 · N5", "雪", expl.sentence, expl.officialCnTranslation, "WA2 · S1001#12 · ${expl.speakerJp}"), starred[0])
        assertEquals(listOf(expl.grammar[0].pattern, ""), starred[1].take(2))
        assertTrue(starred[1][2].startsWith("语法 Grammar"))
        // Everything: each lemma and pattern of the explanation once, starred ones first.
        val all = again.exportAnkiTsv().lines().filter { it.isNotEmpty() }.map { it.split('\t')[0] }
        assertEquals(expl.vocab.map { it.lemma }.distinct().size + expl.grammar.size, all.size)
        assertEquals("雪", all[0])

        assertFalse(again.toggleVocabStar(again.stars().vocab.single()))
        assertFalse(NotebookStore(dir).isVocabStarred("雪"))
    }

    @Test
    fun importsTheExplainCacheOnceAndCacheHitsAreMarked() {
        val cacheDir = tmp.newFolder("ai_cache")
        val cache = ExplainCache(cacheDir)
        assertNull(cache.get(expl.id))
        cache.put(expl)
        cache.appendThread(expl.id, FollowUpMessage("q", "user", "为什么？", 1))
        cache.appendThread(expl.id, FollowUpMessage("a", "model", "因为。", 2))
        assertTrue(cache.get(expl.id)!!.fromCache)
        // A fresh cache object reads the file, not the memory layer.
        assertEquals(expl.copy(fromCache = true), ExplainCache(cacheDir).get(expl.id))
        assertEquals(2, ExplainCache(cacheDir).thread(expl.id).size)
        val req = AiSampleExplanation.request()
        assertNotEquals(ExplainCache.key(req, "model-a"), ExplainCache.key(req, "model-b"))
        assertNotEquals(ExplainCache.key(req, "m"), ExplainCache.key(req.copy(officialCnTranslation = null), "m"))

        val store = NotebookStore(tmp.newFolder("notebook"))
        store.importFromCacheIfEmpty(cacheDir)
        assertEquals(listOf(expl.id), store.sentences().map { it.explanationId })
        assertEquals(listOf("为什么？"), store.allQa().map { it.question })
        store.importFromCacheIfEmpty(tmp.newFolder("other"))
        assertEquals(1, store.sentences().size)
    }
}
