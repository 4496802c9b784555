/*
 * Stands in for the Gemini API `generateContent` endpoint (the Generative Language path
 * `/{version}/models/{model}:generateContent` and the Vertex AI publisher paths) and for the
 * Google OAuth 2.0 token endpoint (JWT-bearer grant): a small HTTP server on 127.0.0.1 that
 * computes every answer from the request it gets.
 */
package com.syvotia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * API keys: `bad` is answered as an invalid key (400 API_KEY_INVALID), `quota` as exhausted quota
 * (429); any other key is accepted, and a request without any credential gets 401. Vertex project
 * paths need a Bearer token this server's token endpoint issued. It listens on 127.0.0.1:[port], any
 * free port when 0.
 */
class GeminiStandIn(port: Int = 0) : Closeable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val json = Json { ignoreUnknownKeys = true }

    /** When set, a request carrying `generationConfig.thinkingConfig` gets a 400 naming thinking. */
    @Volatile var rejectThinking: Boolean = false

    /** Bodies of the `generateContent` requests received, in order. */
    val requests: MutableList<JsonObject> = CopyOnWriteArrayList()

    private val accounts = ConcurrentHashMap<String, PublicKey>()
    private val tokens = ConcurrentHashMap<String, Long>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** The `token_uri` a service-account JSON names to reach this server. */
    val tokenUri: String get() = baseUrl + "token"

    init {
        server.createContext("/") { ex ->
            try {
                ex.requestBody.readBytes().toString(Charsets.UTF_8).let { body ->
                    if (ex.requestURI.path == "/token") token(ex, body) else generate(ex, body)
                }
            } catch (e: Exception) {
                reply(ex, 500, error(500, "INTERNAL", "${e.javaClass.simpleName}: ${e.message}"))
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    /** Accepts JWTs signed by [publicKey]'s private key with `iss` = [clientEmail]. */
    fun registerServiceAccount(clientEmail: String, publicKey: PublicKey) {
        accounts[clientEmail] = publicKey
    }

    override fun close() = server.stop(0)

    private fun reply(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(code: Int, status: String, message: String, reason: String? = null) = buildJsonObject {
        putJsonObject("error") {
            put("code", code)
            put("message", message)
            put("status", status)
            reason?.let { r -> putJsonArray("details") { addJsonObject { put("reason", r) } } }
        }
    }

    // ---- OAuth token endpoint ------------------------------------------------------------

    private fun token(ex: HttpExchange, body: String) {
        val form = body.split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        fun oauthError(error: String, description: String) =
            reply(ex, 400, buildJsonObject { put("error", error); put("error_description", description) })
        if (form["grant_type"] != "urn:ietf:params:oauth:grant-type:jwt-bearer") {
            return oauthError("unsupported_grant_type", "Invalid grant_type: ${form["grant_type"]}")
        }
        val parts = form["assertion"].orEmpty().split('.')
        if (parts.size != 3) return oauthError("invalid_request", "Invalid JWT format")
        val decoder = Base64.getUrlDecoder()
        val header = runCatching { json.parseToJsonElement(String(decoder.decode(parts[0]))) as JsonObject }.getOrNull()
        val claims = runCatching { json.parseToJsonElement(String(decoder.decode(parts[1]))) as JsonObject }.getOrNull()
        if (header == null || claims == null) return oauthError("invalid_request", "Invalid JWT encoding")
        if ((header["alg"] as? JsonPrimitive)?.contentOrNull != "RS256") return oauthError("invalid_grant", "Invalid JWT algorithm")
        val iss = (claims["iss"] as? JsonPrimitive)?.contentOrNull
        val key = iss?.let { accounts[it] } ?: return oauthError("invalid_grant", "Invalid JWT: unknown issuer $iss")
        val signed = Signature.getInstance("SHA256withRSA").apply {
            initVerify(key)
            update("${parts[0]}.${parts[1]}".toByteArray(Charsets.UTF_8))
        }.verify(decoder.decode(parts[2]))
        if (!signed) return oauthError("invalid_grant", "Invalid JWT Signature.")
        if ((claims["aud"] as? JsonPrimitive)?.contentOrNull != tokenUri) return oauthError("invalid_grant", "Invalid JWT: audience")
        val nowSec = System.currentTimeMillis() / 1000
        val exp = (claims["exp"] as? JsonPrimitive)?.longOrNull ?: 0
        val iat = (claims["iat"] as? JsonPrimitive)?.longOrNull ?: Long.MAX_VALUE
        // Unlike Google's endpoint, which also rejects an assertion whose exp is more than an hour
        // after iat, only a past exp and an iat over 60 seconds ahead are refused here.
        if (exp <= nowSec || iat > nowSec + 60) return oauthError("invalid_grant", "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe")
        val access = "ya29.standin-" + UUID.randomUUID()
        // The lifetime is capped by the assertion's remaining time, so an exp 600 seconds away
        // gives expires_in 600, where Google issues hour-long tokens.
        val lifetime = minOf(3600L, exp - nowSec)
        tokens[access] = System.currentTimeMillis() + lifetime * 1000
        reply(ex, 200, buildJsonObject {
            put("access_token", access)
            put("expires_in", lifetime)
            put("token_type", "Bearer")
        })
    }

    // ---- generateContent -----------------------------------------------------------------

    private val GEMINI_PATH = Regex("""^/(v\d+(?:alpha|beta)?\d*)/models/([^/:]+):generateContent$""")
    private val VERTEX_PATH =
        Regex("""^/(v\d+(?:alpha|beta)?\d*)(/projects/[^/]+/locations/[^/]+)?/publishers/google/models/([^/:]+):generateContent$""")

    private fun generate(ex: HttpExchange, body: String) {
        if (ex.requestMethod != "POST") return reply(ex, 405, error(405, "METHOD_NOT_ALLOWED", "Use POST"))
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val gemini = GEMINI_PATH.find(path)
        val vertex = VERTEX_PATH.find(path)
        // Any model name in a matching path is accepted and echoed as modelVersion, where the real
        // service answers 404 for a model it does not serve.
        val model = gemini?.groupValues?.get(2) ?: vertex?.groupValues?.get(3)
            ?: return reply(ex, 404, error(404, "NOT_FOUND", "Not found: $path"))
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (vertex != null && vertex.groupValues[2].isNotEmpty()) {
            // A project path is authorised by an OAuth access token only.
            val exp = bearer?.let { tokens[it] }
            if (exp == null || exp < System.currentTimeMillis()) {
                return reply(ex, 401, error(401, "UNAUTHENTICATED", "Request had invalid authentication credentials."))
            }
        } else {
            // On a key path a Bearer header is taken as an API key, after x-goog-api-key and then
            // the key query parameter; the real API reads Bearer as an OAuth token.
            val key = ex.requestHeaders.getFirst("x-goog-api-key") ?: query["key"] ?: bearer
                ?: return reply(ex, 401, error(401, "UNAUTHENTICATED", "Method doesn't allow unregistered callers. Please use API Key."))
            when (key) {
                "bad" -> return reply(ex, 400, error(400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.", "API_KEY_INVALID"))
                "quota" -> return reply(ex, 429, error(429, "RESOURCE_EXHAUSTED", "You exceeded your current quota."))
            }
        }
        val request = runCatching { json.parseToJsonElement(body) as JsonObject }.getOrNull()
            ?: return reply(ex, 400, error(400, "INVALID_ARGUMENT", "Invalid JSON payload received."))
        requests += request
        val config = request["generationConfig"] as? JsonObject
        val thinking = config?.get("thinkingConfig") as? JsonObject
        if (thinking != null && rejectThinking) {
            return reply(ex, 400, error(400, "INVALID_ARGUMENT", "Thinking is not supported by this model."))
        }
        val contents = (request["contents"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
        fun textOf(o: JsonObject?) = (o?.get("parts") as? JsonArray)?.joinToString("") {
            ((it as? JsonObject)?.get("text") as? JsonPrimitive)?.contentOrNull.orEmpty()
        }.orEmpty()
        val question = textOf(contents.lastOrNull { (it["role"] as? JsonPrimitive)?.contentOrNull != "model" })
        val system = textOf(request["systemInstruction"] as? JsonObject)
        val answer = answer(question, system)
        val budget = (thinking?.get("thinkingBudget") as? JsonPrimitive)?.intOrNull ?: 0
        val promptChars = contents.sumOf { textOf(it).length } + system.length
        reply(ex, 200, buildJsonObject {
            putJsonArray("candidates") {
                addJsonObject {
                    putJsonObject("content") {
                        put("role", "model")
                        putJsonArray("parts") {
                            // A thought part is added whenever thinkingBudget is above 0, while
                            // the real API returns thought parts only when includeThoughts is set.
                            if (budget > 0) addJsonObject { put("text", "(thinking about the request)"); put("thought", true) }
                            addJsonObject { put("text", answer) }
                        }
                    }
                    put("finishReason", "STOP")
                }
            }
            putJsonObject("usageMetadata") {
                // Counts are characters divided by four, rounded up, not a tokenizer's count: a
                // 10-character answer gives (10 + 3) / 4 = 3.
                put("promptTokenCount", (promptChars + 3) / 4)
                put("candidatesTokenCount", (answer.length + 3) / 4)
                if (budget > 0) put("thoughtsTokenCount", minOf(budget, 8))
            }
            put("modelVersion", model)
        })
    }

    private val SINGLE_WORD = Regex("""Reply with the single word: (\S+)""")
    private val TARGET = Regex("""<<<\n([\s\S]*)\n>>>""")
    private val FURIGANA = Regex("""^Script furigana[^:]*: (.*)$""", RegexOption.MULTILINE)
    private val OFFICIAL = Regex("""^Official Chinese translation[^:]*: (.*)$""", RegexOption.MULTILINE)
    private val SUMMARY_SENTENCE = Regex(""""sentence":"((?:[^"\\]|\\.)*)"""")

    /**
     * Answers are matched from the prompt, not generated: "Reply with the single word: OK" returns
     * OK, text between <<< and >>> lines returns explanation JSON, and anything else a fixed
     * Chinese sentence quoting the question and the system instruction's "sentence" field.
     */
    private fun answer(question: String, system: String): String {
        SINGLE_WORD.find(question)?.let { return it.groupValues[1] }
        val sentence = TARGET.find(question)?.groupValues?.get(1)
        if (sentence != null) {
            val readings = FURIGANA.find(question)?.groupValues?.get(1)?.split(", ")
                ?.filter { it.contains('=') }?.associate { it.substringBefore('=') to it.substringAfter('=') }.orEmpty()
            return explanation(sentence, readings, OFFICIAL.find(question)?.groupValues?.get(1)).toString()
        }
        val about = SUMMARY_SENTENCE.find(system)?.groupValues?.get(1)
        return "关于「${question.trim()}」：${if (about != null) "这句「$about」" else "这个问题"}的要点如上。"
    }

    private fun isKanji(c: Char) = c in '\u4e00'..'\u9fff' || c == '々'

    /** The explain schema's JSON for [sentence]: kanji runs as ruby segments, phrases between punctuation as chunks. */
    private fun explanation(sentence: String, readings: Map<String, String>, official: String?): JsonObject {
        val segments = ArrayList<String>()
        for (c in sentence) {
            // Neighbouring characters of the same kind share a segment, so 日本語を話す splits into 日本語,
            // を, 話, す, and with the furigana 日本語=にほんご, 話=はな, reading gives にほんごをはなす.
            if (segments.isNotEmpty() && isKanji(segments.last().last()) == isKanji(c)) segments[segments.size - 1] += c
            else segments += c.toString()
        }
        fun reading(text: String) = segments.fold(text) { acc, s -> readings[s]?.let { acc.replace(s, it) } ?: acc }
        val phrases = sentence.split(Regex("[\\s。、！？「」『』…―（）.,!?]+")).filter { it.isNotEmpty() }
        return buildJsonObject {
            put("translation", official ?: "（译）$sentence")
            putJsonArray("ruby") {
                for (s in segments) addJsonObject {
                    put("base", s)
                    if (isKanji(s[0])) readings[s]?.let { put("ruby", it) }
                }
            }
            putJsonArray("chunks") {
                for ((n, p) in phrases.withIndex()) addJsonObject {
                    put("surface", p)
                    put("reading", reading(p))
                    put("textbookForm", p)
                    put("role", "第${n + 1}段")
                    put("meaning", "「$p」的意思")
                    putJsonArray("vocab") {
                        addJsonObject {
                            put("surface", p)
                            put("lemma", p)
                            put("lemmaReading", reading(p))
                            put("partOfSpeech", "expression")
                            put("meaning", "「$p」")
                        }
                    }
                }
            }
            putJsonArray("grammar") {
                phrases.firstOrNull()?.let { p ->
                    addJsonObject {
                        put("pattern", "〜${p.last()}")
                        putJsonArray("chunkSurfaces") { add(p) }
                        put("explanation", "以「${p.last()}」结尾的说法")
                    }
                }
            }
        }
    }
}
