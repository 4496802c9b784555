package com.syvotia.core.ai

import com.syvotia.stubs.GeminiStandIn
import java.security.KeyPairGenerator
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GeminiAiClientTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = GeminiStandIn()

    @After fun stop() = server.close()

    private fun settings(key: String = "k", thinkingBudget: Int = -1) = AiProviderSettings(
        geminiApiKey = key,
        customBaseUrl = server.baseUrl,
        model = "gemini-test",
        thinkingBudget = thinkingBudget,
        timeoutMs = 10_000,
    )

    private fun client(s: AiProviderSettings) = GeminiAiClient({ s })

    private val request = ExplainRequest(
        sentence = "雪が降る。",
        speakerJp = "ナツミ",
        officialCnTranslation = "下雪了。",
        scriptRuby = listOf(ScriptRuby(CharSpan(0, 1), "ゆき")),
    )

    @Test
    fun explainCachesAndAnswersFollowUps() {
        val cache = ExplainCache(tmp.newFolder("ai_cache"))
        val c = client(settings())
        val e = c.explainSentence(request, cache)
        assertEquals("下雪了。", e.translation)
        assertEquals("雪" to "ゆき", e.ruby.first().let { it.base to it.ruby })
        assertEquals(listOf("雪が降る"), e.chunks.map { it.surface })
        assertEquals(listOf("c0"), e.grammar.single().chunkIds)
        assertEquals("gemini-test", e.model)
        assertFalse(e.fromCache)
        assertEquals(1, server.requests.size)
        // The schema request carries the explain schema and no thinking cap (budget -1 → 0 is a cap).
        val config = server.requests[0]["generationConfig"] as JsonObject
        assertTrue("responseSchema" in config && "thinkingConfig" in config)

        val again = c.explainSentence(request, cache)
        assertTrue(again.fromCache)
        assertEquals(e.copy(fromCache = true), again)
        assertEquals(1, server.requests.size)

        val answer = c.askFollowUp(e, emptyList(), "「降る」是什么意思？", AiPersonaSettings.KOTORI, cache)
        assertTrue("「降る」是什么意思？" in answer.text && "雪が降る。" in answer.text, answer.text)
        assertEquals(listOf("user", "model"), cache.thread(e.id).map { it.role })
    }

    @Test
    fun retriesWithoutThinkingAndMapsErrors() {
        server.rejectThinking = true
        val c = client(settings(thinkingBudget = 0))
        val e = c.explainSentence(request.copy(sentence = "冬の空。", scriptRuby = emptyList()), null)
        assertEquals(listOf("冬の空"), e.chunks.map { it.surface })
        assertTrue("thinkingConfig" in server.requests[0]["generationConfig"] as JsonObject)
        assertFalse("thinkingConfig" in server.requests[1]["generationConfig"] as JsonObject)
        assertTrue(c.isThinkingUnsupported("gemini-test"))

        val bad = assertFailsWith<AiException> { client(settings(key = "bad")).explainSentence(request, null) }
        assertEquals(AiErrorCode.AUTH, bad.code)
        val quota = assertFailsWith<AiException> { client(settings(key = "quota")).explainSentence(request, null) }
        assertEquals(AiErrorCode.QUOTA, quota.code)
        assertEquals(AiErrorCode.NOT_CONFIGURED, assertFailsWith<AiException> {
            client(AiProviderSettings(geminiApiKey = "")).explainSentence(request, null)
        }.code)
    }

    @Test
    fun testConnectionReportsOkAndFailure() {
        val ok = client(settings()).testConnection()
        assertTrue(ok.ok)
        assertEquals("OK", ok.message)
        assertEquals("gemini-test", ok.model)
        val failed = client(settings(key = "bad")).testConnection()
        assertFalse(failed.ok)
        assertTrue(failed.message.startsWith("AUTH"), failed.message)
    }

    @Test
    fun vertexUsesServiceAccountToken() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val pem = "-----BEGIN PRIVATE KEY-----\n" +
            Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(pair.private.encoded) +
            "\n-----END PRIVATE KEY-----\n"
        val email = "pack@test-project.iam.gserviceaccount.com"
        val saJson = buildJsonObject {
            put("type", "service_account")
            put("client_email", email)
            put("private_key", pem)
            put("private_key_id", "k1")
            put("token_uri", server.tokenUri)
        }.toString()
        val s = AiProviderSettings(
            providerType = AiProviderSettings.PROVIDER_VERTEX_AI,
            vertexProject = "test-project",
            vertexServiceAccountJson = saJson,
            customBaseUrl = server.baseUrl,
            model = "gemini-test",
            timeoutMs = 10_000,
        )
        // Unknown signer: the token endpoint refuses the JWT.
        assertEquals(AiErrorCode.AUTH, assertFailsWith<AiException> { client(s).generate(GeminiRequest("gemini-test", null, listOf(GeminiContent("user", "Reply with the single word: OK")))) }.code)
        server.registerServiceAccount(email, pair.public)
        val result = client(s).testConnection()
        assertTrue(result.ok, result.message)
        assertEquals("OK", result.message)
    }

    @Test
    fun endpointsNormalisePastedUrlsAndHeaders() {
        fun url(base: String, version: String = "v1beta") =
            AiEndpoints.generateContentUrl(AiProviderSettings(geminiApiKey = "k", customBaseUrl = base, geminiApiVersion = version, model = "m"))
        assertEquals("http://127.0.0.1:8080/v1beta/models/m:generateContent", url("http://127.0.0.1:8080/"))
        assertEquals("http://127.0.0.1:8080/v1/models/m:generateContent", url(" http://127.0.0.1:8080/v1/models/x:generateContent?key=1 "))
        assertEquals("https://proxy.example/gemini/v1alpha/models/m:generateContent", url("proxy.example/gemini/v1alpha/"))
        assertEquals("https://generativelanguage.googleapis.com/v1/models/m:generateContent", url("", "/v1/"))
        assertEquals(
            "https://europe-west1-aiplatform.googleapis.com/v1/projects/p/locations/europe-west1/publishers/google/models/m:generateContent",
            AiEndpoints.generateContentUrl(
                AiProviderSettings(providerType = AiProviderSettings.PROVIDER_VERTEX_AI, vertexProject = "p", vertexLocation = "europe-west1", model = "m"),
            ),
        )
        val headers = AiEndpoints.headers(
            AiProviderSettings(geminiApiKey = "k", extraHeaders = "X-Proxy-Key: {apiKey}\r\nnot a header\nx-goog-api-key: override\nBad Name: v"),
        )
        assertEquals(mapOf("Content-Type" to "application/json", "X-Proxy-Key" to "k", "x-goog-api-key" to "override"), headers)
        assertNull(AiProviderSettings(customBaseUrl = "http://127.0.0.1:9/").connectionWarning())
        assertTrue(AiProviderSettings(customBaseUrl = "http://proxy.example/").connectionWarning() != null)
    }
}
