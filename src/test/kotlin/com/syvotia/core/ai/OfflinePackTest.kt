package com.syvotia.core.ai

import com.syvotia.core.update.UpdateErrorCode
import com.syvotia.core.update.UpdateException
import com.syvotia.stubs.ReleaseStandIn
import java.io.File
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OfflinePackTest {
    @get:Rule val tmp = TemporaryFolder()

    private val sampleReq = AiSampleExplanation.request()
    private val silentReq = ExplainRequest("「……！」")

    /** A pack with the sample explanation at 1001/5 and a silent line at 1001/7 and a01/2. */
    private fun writePack(file: File): File {
        val entries = listOf(
            PackEntry.fromExplanation(AiSampleExplanation.build(), sampleReq, OfflineAiPack.noteScopeHash(AiSampleExplanation.OFFICIAL_CN)),
            AiPackCorpus.silentEntry(silentReq.sentence)!!,
        )
        val refs = listOf(
            OfflineAiPackWriter.TokenRef("1001", 5, 0),
            OfflineAiPackWriter.TokenRef("1001", 7, 1),
            OfflineAiPackWriter.TokenRef("a01", 2, 1),
        )
        val meta = AiPackMeta("v1", "wa2-pack-v1", "gemini-flash", 1_700_000_000_000, 2, 3, 2)
        OfflineAiPackWriter.write(file, meta, entries, refs)
        return file
    }

    @Test
    fun lookupBySceneTokenAndBySentenceHash() {
        val file = writePack(File(tmp.root, OfflineAiPack.FILE_NAME))
        assertEquals(2, OfflineAiPack.readMeta(file).entryCount)
        OfflineAiPack.open(file).use { pack ->
            val sample = AiSampleExplanation.build()
            val hit = assertNotNull(pack.lookup("1001", 5, sampleReq))
            assertTrue(OfflineAiPack.isPackExplanation(hit))
            assertEquals(sample.translation, hit.translation)
            assertEquals(sample.sentence, hit.ruby.joinToString("") { it.base })
            assertEquals(sample.chunks.map { it.surface }, hit.chunks.map { it.surface })
            assertEquals(sample.vocab.map { it.lemma }, hit.vocab.map { it.lemma })
            assertEquals(sample.grammar.map { it.chunkIds }, hit.grammar.map { it.chunkIds })
            assertEquals(AiSampleExplanation.OFFICIAL_CN, hit.officialCnTranslation)
            // The note is kept for the official line it was written against and dropped for another.
            assertEquals(sample.officialTranslationNote, hit.officialTranslationNote)
            assertNotNull(pack.lookup(null, null, sampleReq))
            assertNull(pack.lookup("1001", 5, sampleReq.copy(officialCnTranslation = "另一种译法"))!!.officialTranslationNote)
            // Scene names match in any case; a token pointing at another sentence finds it by hash.
            assertNotNull(pack.lookup("A01", 2, silentReq))
            assertEquals("", pack.lookup("1001", 5, silentReq)?.translation)
            assertNull(pack.lookup("1001", 5, ExplainRequest("知らない文。")))
            assertTrue(pack.contains("1001", 7, silentReq.sentence))
            assertFalse(pack.contains("1001", 9, "知らない文。"))
        }
    }

    @Test
    fun downloaderFetchesResumesAndRefusesBadDigest() {
        val pack = writePack(File(tmp.newFolder("release"), OfflineAiPack.FILE_NAME))
        ReleaseStandIn().use { server ->
            server.publish(AiPackEndpointConfig.OWNER_REPO, AiPackEndpointConfig.TAG, listOf(pack))
            val downloader = AiPackDownloader()
            val endpoint = AiPackEndpointConfig.fromUpdateUrl(server.baseUrl)
            val info = downloader.fetchInfo(endpoint)
            assertEquals(AiPackEndpointConfig.TAG, info.tag)
            assertFalse(info.fromFallback)
            assertEquals(pack.length(), info.sizeBytes)
            assertEquals(AiPackDownloader.sha256(pack), info.sha256)
            assertTrue(info.downloadUrl.startsWith(server.baseUrl + "https://github.com/"), info.downloadUrl)

            // A partial from an interrupted run is resumed with a Range request.
            val dest = File(tmp.root, "ai_pack/${OfflineAiPack.FILE_NAME}")
            dest.parentFile.mkdirs()
            downloader.partFile(dest).writeBytes(pack.readBytes().copyOf(100))
            var last = 0L
            downloader.download(info, dest) { done, _ -> last = done }
            assertContentEquals(pack.readBytes(), dest.readBytes())
            assertFalse(downloader.partFile(dest).exists())
            assertEquals(pack.length(), last)
            assertTrue(server.requests.any { it.endsWith("bytes=100-") }, server.requests.toString())

            val other = File(tmp.root, "other/${OfflineAiPack.FILE_NAME}")
            val bad = assertFailsWith<UpdateException> { downloader.download(info.copy(sha256 = "0".repeat(64)), other) }
            assertEquals(UpdateErrorCode.CORRUPT_DOWNLOAD, bad.code)
            assertFalse(other.exists() || downloader.partFile(other).exists())

            // Without a digest the sidecar is checked.
            downloader.download(info.copy(sha256 = null), other)
            assertContentEquals(pack.readBytes(), other.readBytes())
            assertTrue(server.requests.any { it.contains(".wa2ai.sha256") })

            // A release that cannot be read falls back to the default asset, marked as such.
            val missing = downloader.fetchInfo(AiPackEndpointConfig(apiUrl = server.baseUrl + "repos/x/y/releases/tags/none"))
            assertTrue(missing.fromFallback)
            assertTrue(missing.apiError!!.contains("404"), missing.apiError)
            assertEquals(-1L, missing.sizeBytes)
        }
    }
}
