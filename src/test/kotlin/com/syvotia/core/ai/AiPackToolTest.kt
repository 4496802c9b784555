/*
 * Runs the AI pack command line end to end over the TestGame folder: extract writes the corpus and
 * batches, reshard rebuilds the batches, validate and status read hand-written batch output, and
 * compile and verify build and check a pack that OfflineAiPack then opens. Each command reads
 * files that the one before it wrote in the same folder, so their order matters. Smaller tests
 * check one item rule, the lexical test and the process exit code for an unknown command.
 */
package com.syvotia.core.ai

import com.syvotia.testing.TestGame
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AiPackToolTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Runs the tool's command line as [AiPackToolKt] hands it on, returning (exit code, stdout). */
    private fun tool(dir: File, vararg args: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        val code = try {
            AiPackTool.run(arrayOf(*args, "--dir", dir.path))
        } finally {
            System.setOut(saved)
        }
        return code to out.toString("UTF-8")
    }

    private fun rows(f: File): List<JsonObject> = AiPackCorpus.readJsonl(f.readText()).first

    private val goodItem = """{"i":"u00000","translation":"雪在下。",""" +
        """"ruby":[{"base":"雪","ruby":"ゆき"},{"base":"が"},{"base":"降","ruby":"ふ"},{"base":"る。"}],""" +
        """"chunks":[{"surface":"雪が","reading":"ゆきが","textbookForm":"雪が","role":"主语","meaning":"雪",""" +
        """"vocab":[{"surface":"雪","lemma":"雪","lemmaReading":"ゆき","partOfSpeech":"noun","meaning":"雪"}]},""" +
        """{"surface":"降る","reading":"ふる","textbookForm":"降る","role":"谓语","meaning":"下",""" +
        """"vocab":[{"surface":"降る","lemma":"降る","lemmaReading":"ふる","partOfSpeech":"verb","meaning":"降落"}]}],""" +
        """"grammar":[{"pattern":"〜が","chunkSurfaces":["雪が"],"explanation":"主格助词"}]}"""

    @Test
    fun extractReshardValidateStatusCompileVerify() {
        val root = TestGame.build(tmp.newFolder("game"))
        val dir = tmp.newFolder("gen")

        // Batch size 3 over 8 units gives ceil(8/3) = 3 batches, the three lines counted in
        // INDEX.tsv below.
        assertEquals(0, tool(dir, "extract", "--wa2-root", root.path, "--batch-size", "3").first)
        val units = rows(File(dir, "unique.jsonl")).map { AiPackCorpus.parseUnit(it) }
        // Scenes in store order (digit-led names sorted), each scene's message calls in program order.
        assertEquals(
            listOf("雪が降る。", "窓の外は白い。鐘が鳴る。", "駅に着いた。", "家に帰った。", "また明日。", "思い出の場面。", "冬の空。", "これで終わり。"),
            units.map { it.jp },
        )
        val first = units[0]
        assertEquals(TestGame.SPEAKER_JP, first.speakerJp)
        assertEquals(listOf(ScriptRuby(CharSpan(0, 1), TestGame.RUBY_READING)), first.scriptRuby)
        assertEquals(listOf("${TestGame.SPEAKER_JP}: 雪が降る。"), units[1].context)
        val occurrences = rows(File(dir, "occurrences.jsonl"))
        assertEquals(8, occurrences.size)
        assertEquals(TestGame.SCENE_MAIN, occurrences[0]["s"]!!.jsonPrimitive.content)
        val stats = aiJson.parseToJsonElement(File(dir, "corpus_stats.json").readText()) as JsonObject
        assertEquals("2", stats["choiceTokens"]!!.jsonPrimitive.content)
        assertEquals("3", stats["speakerOnlyTokens"]!!.jsonPrimitive.content)
        assertEquals(3, File(dir, "batches/INDEX.tsv").readLines().count { it.isNotBlank() })

        val (reshard, _) = tool(dir, "reshard", "--batch-size", "4")
        assertEquals(0, reshard)
        // Each INDEX line is the batch name, item count, first id and last id, tab-separated; size
        // 4 splits the 8 units into two full batches.
        assertEquals(listOf("batch_0000\t4\tu00000\tu00003", "batch_0001\t4\tu00004\tu00007"), File(dir, "batches/INDEX.tsv").readLines())

        // One good item, one malformed line, one item that fails its checks, two ids missing.
        val out = File(dir, "out").apply { mkdirs() }
        File(out, "batch_0000.jsonl").writeText(
            goodItem + "\n{\"i\":\"u00001\",\n" +
                """{"i":"u00002","translation":"到站了","ruby":[{"base":"駅に着いた。"}],"chunks":[{"surface":"駅へ","reading":"えきへ","textbookForm":"駅へ","role":"r","meaning":"m","vocab":[]}],"grammar":[]}""" + "\n",
        )
        val (validate, report) = tool(dir, "validate", "0")
        assertEquals(1, validate)
        assertTrue("MALFORMED line 2" in report, report)
        assertTrue("FAIL i=u00002" in report && "「駅へ」 is not in the sentence" in report, report)
        assertTrue("MISSING 2 id(s): u00001 u00003" in report, report)
        assertTrue("batch_0000: 1/4 pass" in report, report)

        val (status, statusOut) = tool(dir, "status")
        assertEquals(1, status)
        // batch_0001 has no output file yet, which is the one batch not started.
        assertTrue("batches OK: 0/2   items pass: 1/8   not started: 1" in statusOut, statusOut)

        val pack = File(dir, "pack.wa2ai")
        // Compile and verify both exit 1 while items are missing unless --allow-missing is given;
        // the .sha256 file holds the pack's hash, two spaces and the file name.
        assertEquals(1, tool(dir, "compile", "--wa2-root", root.path, "--output", pack.path).first)
        assertEquals(0, tool(dir, "compile", "--wa2-root", root.path, "--output", pack.path, "--allow-missing").first)
        assertEquals(AiPackTool.sha256File(pack) + "  pack.wa2ai\n", File(pack.path + ".sha256").readText())
        assertEquals(1, tool(dir, "verify", "--wa2-root", root.path, "--pack", pack.path).first)
        assertEquals(0, tool(dir, "verify", "--wa2-root", root.path, "--pack", pack.path, "--allow-missing").first)

        OfflineAiPack.open(pack).use { p ->
            val o = occurrences[0]
            val req = ExplainRequest(first.jp, scriptRuby = first.scriptRuby, officialCnTranslation = first.cn)
            // The pack is keyed by scene and the occurrence's t field; the grammar point refers to
            // its chunk by the id c0 instead of the surface 雪が.
            val expl = assertNotNull(p.lookup(TestGame.SCENE_MAIN, o["t"]!!.jsonPrimitive.content.toInt(), req))
            assertEquals("雪在下。", expl.translation)
            assertEquals(listOf("雪" to "ゆき", "が" to null, "降" to "ふ", "る。" to null), expl.ruby.map { it.base to it.ruby })
            assertEquals(listOf("雪が", "降る"), expl.chunks.map { it.surface })
            assertEquals(listOf("c0"), expl.grammar.single().chunkIds)
            // The same position with a different sentence gives null, so the request's text also
            // has to match.
            assertNull(p.lookup(TestGame.SCENE_MAIN, o["t"]!!.jsonPrimitive.content.toInt(), ExplainRequest(units[1].jp)))
        }

        // A missing --batch-size throws from run itself; main turning usage errors into exit code
        // 2 is tested below.
        assertFailsWith<AiPackTool.UsageError> { AiPackTool.run(arrayOf("reshard", "--dir", dir.path)) }
    }

    @Test
    fun itemChecksRejectCopiedScriptLine() {
        val unit = CorpusUnit("u00001", "窓の外は白い。鐘が鳴る。", null, null, emptyList(), emptyList(), 1, 1, true)
        val copied = aiJson.parseToJsonElement(
            """{"i":"u00001","translation":"窓の外は白い。鐘が鳴る。","ruby":[{"base":"窓の外は白い。鐘が鳴る。"}],""" +
                """"chunks":[{"surface":"窓の外は白い","reading":"まどのそとはしろい","textbookForm":"窓の外は白い","role":"r","meaning":"m","vocab":[]}],"grammar":[]}""",
        ) as JsonObject
        // The translation copies the script line word for word, so the item is rejected with no
        // entry.
        val r = AiPackCorpus.validateItem(unit, copied)
        assertNull(r.entry)
        assertTrue(r.errors.any { it.startsWith("copies the script line verbatim") }, r.errors.toString())
        assertTrue(!AiPackCorpus.isLexical("「……！？」") && AiPackCorpus.isLexical("あっ"))
    }

    @Test
    fun mainExitsWithTwoOnUsageError() {
        // A separate JVM on the test classpath runs the real main so its exit code can be read;
        // stderr is merged so the usage message appears in the text.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.syvotia.core.ai.AiPackToolKt", "frobnicate")
            .redirectErrorStream(true).start()
        val text = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        assertEquals(2, p.exitValue())
        assertTrue("usage error: unknown command frobnicate" in text, text)
    }
}
