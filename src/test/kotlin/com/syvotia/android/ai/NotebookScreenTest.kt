/*
 * Drives the notebook screen through Phone on MainActivity. It opens the empty notebook and backs
 * out, records a sample explanation, stars a word by tapping ☆, then opens the saved sentence and
 * backs out of the panel and then the notebook. Each step checks both the view model's ai state
 * and what the screen shows.
 */
package com.syvotia.android.ai

import com.syvotia.android.MainActivity
import com.syvotia.android.Phone
import com.syvotia.core.ai.AiSampleExplanation
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-420dpi")
class NotebookScreenTest {
    /**
     * The activity is built and set up for each test instance, and tearDown takes it down through
     * pause, stop and destroy.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val phone = Phone(activity)
    private val vm = phone.vm

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun listsStarsAndOpensTheSavedExplanationWithoutARequest() {
        val ai = vm.ai
        phone.tap("📒 学习记录 Notebook")
        assertTrue(ai.notebookOpen)
        assertTrue(phone.nodes("Nothing here yet").isNotEmpty())
        phone.back()
        assertFalse(ai.notebookOpen)

        val expl = AiSampleExplanation.build(1_000L)
        ai.notebook.recordSentence(null, expl)
        phone.tap("📒 学习记录 Notebook")
        val vocab = ai.notebook.allVocab()
        // The expected size counts distinct lemmas, so a word that appears twice in the sample
        // counts once.
        assertEquals(expl.vocab.map { it.lemma }.distinct().size, vocab.size)
        assertTrue(phone.nodes(vocab.first().lemma).isNotEmpty())

        // The first ☆ stars the first word; it stays first, now ★, and is in stars.json.
        assertTrue(phone.nodes("★").isEmpty())
        // tap(text) hits the first node showing ☆, which belongs to the first word.
        phone.tap("☆")
        assertTrue(ai.notebook.isVocabStarred(vocab.first().lemma))
        assertEquals(1, phone.nodes("★").size)
        assertTrue(File(ai.notebook.dir, "stars.json").readText().contains(vocab.first().lemma))

        phone.tap("句子 Sentences")
        // Tapping the translation in the sentence list opens the panel on that saved explanation.
        phone.tap(expl.translation)
        val st = ai.breakdown!!
        assertEquals(expl.id, st.explanation!!.id)
        assertFalse(ai.notebookOpen)
        assertTrue(phone.nodes(expl.literalTranslation!!).isNotEmpty())

        // Back closes the panel into the notebook, then the notebook.
        phone.back()
        assertEquals(null, ai.breakdown)
        assertTrue(ai.notebookOpen)
        phone.back()
        assertFalse(ai.notebookOpen)
    }
}
