package com.syvotia.core.ai

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.SerializationException

/**
 * End-to-end Gemini client: builds bearer for Vertex, runs one request with timeout/
 * cancel handling, explains a sentence (schema + one self-heal retry + cache), answers
 * follow-ups with persistence, and runs the connection self-test.
 *
 * [settings] is a provider that is read on every call, so configuration changes take
 * effect without a new client. Failures surface as [AiException].
 */
class GeminiAiClient(
    private val settings: () -> AiProviderSettings,
    private val transport: HttpTransport = HttpUrlConnectionTransport(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var saProvider: ServiceAccountTokenProvider? = null
    private var saProviderViaProxy = false

    /** Models for which a request with `thinkingBudget` failed with 400/INVALID_ARGUMENT;
     *  later capped requests to them are sent without it. */
    private val thinkingUnsupportedModels: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Null means no bearer header: non-Vertex and express-api-key modes.
     */
    private fun bearerToken(s: AiProviderSettings, cancel: CancelToken?): String? {
        if (!s.isVertex) return null
        return when (s.vertexAuthMode) {
            AiProviderSettings.VERTEX_AUTH_EXPRESS -> null
            AiProviderSettings.VERTEX_AUTH_ACCESS_TOKEN -> AiEndpoints.sanitizeValue(s.vertexAccessToken)
            else -> serviceAccount(s).token(cancel) // service-account
        }
    }

    /**
     * Serialises the read and replacement of saProvider across concurrent calls.
     */
    @Synchronized
    private fun serviceAccount(s: AiProviderSettings): ServiceAccountTokenProvider {
        // The provider is keyed on the first 16 hex chars of the SHA-256 of the trimmed key JSON
        // and on viaProxy; it is rebuilt when the key or that flag changes. A change to
        // customBaseUrl that keeps it set (or unset) keeps the existing provider.
        val fp = ExplainCache.sha256Hex(s.vertexServiceAccountJson.trim()).take(16)
        // Whether the token exchange goes through the custom base URL's proxy (true when a custom
        // base URL is set); the provider then adds the "token endpoint must be direct" hint to
        // network errors.
        val viaProxy = AiEndpoints.normalizeBaseUrl(s.customBaseUrl).isNotEmpty()
        val existing = saProvider?.takeIf {
            it.keyFingerprint == fp && saProviderViaProxy == viaProxy
        }
        return existing ?: ServiceAccountTokenProvider(
            s.vertexServiceAccountJson, transport, now, viaProxy,
        ).also {
            saProvider = it
            saProviderViaProxy = viaProxy
        }
    }

    /** Whether [model] was previously learned to reject `thinkingBudget`. */
    fun isThinkingUnsupported(model: String): Boolean =
        thinkingUnsupportedModels.contains(AiEndpoints.sanitizeModel(model))

    /**
     * Generic content generation. Every failure is mapped to an [AiException].
     *
     * Self-heal: if the request caps thinking and fails with 400/INVALID_ARGUMENT, the
     * request is retried once without `thinkingBudget`, and the model is remembered so
     * later capped requests to it are sent without the cap. Cancellation is never
     * retried.
     */
    fun generate(req: GeminiRequest, cancel: CancelToken? = null): GeminiResponse {
        val key = AiEndpoints.sanitizeModel(req.model)
        // A null or negative budget means no cap, so 0 counts as a cap: -1 gives false, 0 gives
        // true.
        val hasCap = (req.thinkingBudget ?: -1) >= 0
        if (hasCap && key in thinkingUnsupportedModels) {
            // Models already marked go straight to an uncapped request with no retry.
            return generateOnce(req.copy(thinkingBudget = null), cancel)
        }
        return try {
            generateOnce(req, cancel)
        } catch (e: AiException) {
            val rejected = e.isThinkingRejection()
            val badBody = e.httpStatus == 400 && e.code == AiErrorCode.INVALID_ARGUMENT
            // Only a capped request that failed with a thinking rejection or any
            // 400/INVALID_ARGUMENT gets the uncapped retry; cancellation always rethrows instead
            // of retrying.
            if (!hasCap || (!rejected && !badBody) || cancel?.isCancelled == true) throw e
            // A rejection that names thinking marks the model at once, so it stays marked even if
            // the uncapped retry then fails for another reason.
            if (rejected) thinkingUnsupportedModels.add(key)
            val response = generateOnce(req.copy(thinkingBudget = null), cancel)
            // A plain 400 marks the model only once the uncapped retry succeeds, which ties the
            // failure to `thinkingBudget`.
            thinkingUnsupportedModels.add(key)
            response
        }
    }

    private fun AiException.isThinkingRejection(): Boolean =
        httpStatus == 400 && code == AiErrorCode.INVALID_ARGUMENT &&
            message?.contains("thinking", ignoreCase = true) == true

    private fun generateOnce(req: GeminiRequest, cancel: CancelToken?): GeminiResponse {
        val s = settings()
        s.validationError()?.let { throw AiException(AiErrorCode.NOT_CONFIGURED, it) }
        // Stays empty if the failure happens before the URL is built, which drops the "(host)"
        // suffix from the message.
        var host = ""
        return try {
            if (cancel?.isCancelled == true) {
                throw AiException(AiErrorCode.CANCELLED, "Request cancelled")
            }
            val url = AiEndpoints.generateContentUrl(s, req.model)
            host = AiEndpoints.hostOf(url)
            val headers = AiEndpoints.headers(s, bearerToken(s, cancel))
            val body = ExplainJsonCodec.buildGenerateBody(req).toByteArray(Charsets.UTF_8)
            val resp = transport.post(url, headers, body, req.timeoutMs, cancel)
            // A response that arrives after cancellation is discarded, even if it succeeded.
            if (cancel?.isCancelled == true) {
                throw AiException(AiErrorCode.CANCELLED, "Request cancelled")
            }
            // httpStatus is kept so that both thinking and schema self-heal can recognise a 400.
            if (resp.status !in 200..299) {
                throw AiException(
                    ExplainJsonCodec.mapHttpError(resp.status, resp.body),
                    ExplainJsonCodec.extractErrorMessage(resp.body, resp.status),
                    httpStatus = resp.status,
                )
            }
            ExplainJsonCodec.parseGenerateResponse(resp.body, req.model)
        } catch (e: Exception) {
            throw mapError(e, cancel, host, req.timeoutMs)
        }
    }

    /**
     * Maps any exception to an [AiException] with a user-facing message.
     * Distinguishes cancellation, timeouts, cleartext-policy, unknown host, other I/O
     * failures, unparsable responses (SerializationException) and bad arguments.
     */
    private fun mapError(
        e: Exception, cancel: CancelToken?, host: String, timeoutMs: Int,
    ): AiException {
        // AiExceptions thrown inside the try, such as non-2xx mapping or cancellation, pass
        // through unchanged.
        if (e is AiException) return e
        // Cancellation wins over the exception type, so an I/O error raised by aborting the
        // transport reports CANCELLED.
        if (cancel?.isCancelled == true) return AiException(AiErrorCode.CANCELLED, "Request cancelled", e)
        val where = if (host.isNotEmpty()) " ($host)" else ""
        // Branch order matters: the three socket exceptions are IOException subclasses, and
        // kotlinx SerializationException extends IllegalArgumentException, so each must precede
        // its parent.
        return when (e) {
            is SocketTimeoutException -> AiException(
                AiErrorCode.TIMEOUT,
                "请求超时 Request timed out after $timeoutMs ms$where", e,
            )
            is UnknownServiceException -> AiException(
                AiErrorCode.NETWORK,
                "系统禁止明文 http：请使用 https 地址$where", e,
            )
            is UnknownHostException -> AiException(
                AiErrorCode.NETWORK,
                "无法解析服务器地址 Unknown host$where", e,
            )
            is IOException -> AiException(
                AiErrorCode.NETWORK,
                "网络错误 Network error$where: ${e.message ?: e.javaClass.simpleName}", e,
            )
            is SerializationException -> AiException(
                AiErrorCode.INVALID_RESPONSE,
                "模型返回了无法解析的内容: ${e.message?.take(160)}", e,
            )
            is IllegalArgumentException -> AiException(
                AiErrorCode.INVALID_ARGUMENT,
                "请求参数无效 Invalid request$where: ${e.message}", e,
            )
            else -> AiException(
                AiErrorCode.NETWORK,
                "${e.javaClass.simpleName}: ${e.message}$where", e,
            )
        }
    }

    /** The cache key for [req] under the currently configured model. */
    fun cacheKey(req: ExplainRequest): String =
        ExplainCache.key(req, AiEndpoints.sanitizeModel(settings().model))

    /**
     * Explain one sentence end to end: cache → prompt → request → parse → one self-heal
     * retry → assemble → store. [cancel] is passed down to the HTTP transport.
     */
    fun explainSentence(
        req: ExplainRequest, cache: ExplainCache?, cancel: CancelToken? = null,
    ): SentenceExplanation {
        val s = settings()
        s.validationError()?.let { throw AiException(AiErrorCode.NOT_CONFIGURED, it) }
        if (req.sentence.isBlank()) {
            throw AiException(AiErrorCode.INVALID_ARGUMENT, "这一行没有日文 No Japanese text")
        }
        val model = AiEndpoints.sanitizeModel(s.model)
        val key = ExplainCache.key(req, model)

        // force skips the read but still stores the fresh result below.
        if (cache != null && s.cacheEnabled && !req.force) {
            // A failing cache read counts as a miss.
            val hit = runCatching { cache.get(key) }.getOrNull()
            if (hit != null) return hit
        }

        val prompt = buildExplainPrompt(req)
        var gemini = GeminiRequest(
            model = model,
            systemInstruction = prompt.systemInstruction,
            contents = prompt.contents,
            responseMimeType = "application/json",
            responseSchema = ExplainJsonCodec.EXPLAIN_RESPONSE_SCHEMA,
            temperature = s.temperature,
            thinkingBudget = s.explainThinkingBudget,
            timeoutMs = s.timeoutMs,
        )
        // A 400/INVALID_ARGUMENT with a schema: retry without it and describe the shape
        // in the system instruction instead.
        var response = try {
            generate(gemini, cancel)
        } catch (e: AiException) {
            // This runs after generate's own thinking retry, so one sentence can issue several
            // requests: schema fallback and self-heal each wrap a generate that may retry once
            // more.
            if (gemini.responseSchema != null &&
                e.httpStatus == 400 && e.code == AiErrorCode.INVALID_ARGUMENT &&
                cancel?.isCancelled != true
            ) {
                // listOfNotNull keeps the reminder even when there was no system instruction; it
                // then becomes the whole instruction.
                gemini = gemini.copy(
                    responseSchema = null,
                    systemInstruction = listOfNotNull(
                        gemini.systemInstruction,
                        EXPLAIN_JSON_SCHEMA_HINT,
                    ).joinToString("\n\n"),
                )
                generate(gemini, cancel)
            } else throw e
        }

        var raw = try {
            ExplainJsonCodec.parseRawExplanation(ExplainJsonCodec.parseModelJson(response.text))
        } catch (e: AiException) {
            // 截断单独报错；其他无法解析的回答走下面的自愈重试。
            if (e.code == AiErrorCode.INVALID_RESPONSE) {
                // Truncation is reported directly instead of going through the corrective retry.
                if (response.finishReason == "MAX_TOKENS") {
                    throw AiException(
                        AiErrorCode.INVALID_RESPONSE,
                        "回答被截断：请提高 maxOutputTokens / 降低思考预算 " +
                            "(output truncated at MAX_TOKENS)", e,
                    )
                }
                // Null marks a reply for self-heal; other error codes from parsing propagate.
                null // self-heal below
            } else throw e
        }
        // The retry keeps the current gemini, so it stays schemaless if the schema fallback
        // already ran.
        if (raw == null) {
            // Self-heal: one corrective retry that echoes the bad reply as context.
            val retry = gemini.copy(
                contents = gemini.contents +
                    GeminiContent(role = "model", text = response.text) +
                    GeminiContent(
                        role = "user",
                        text = INVALID_JSON_NUDGE,
                    ),
            )
            val second = generate(retry, cancel)
            // A second parse failure propagates; there is no further retry.
            raw = ExplainJsonCodec.parseRawExplanation(ExplainJsonCodec.parseModelJson(second.text))
            // Metadata must come from the reply that was actually parsed, so its model and usage
            // are recorded.
            response = second
        }
        val explanation = try {
            ExplainJsonCodec.toSentenceExplanation(
                raw, req,
                ExplanationMeta(key, response.model, response.usage, now()),
            )
        } catch (e: Exception) {
            throw AiException(
                AiErrorCode.INVALID_RESPONSE, "无法对齐模型输出 Cannot assemble explanation: ${e.message}", e,
            )
        }

        if (cache != null && s.cacheEnabled) {
            // Cache write failures are ignored and the explanation is still returned.
            runCatching {
                cache.put(explanation)
                // A forced refresh clears the thread stored under this key after the new entry is
                // stored; if put throws, the clear is skipped.
                if (req.force) cache.clearThread(key)
            }
        }
        return explanation
    }

    /**
     * Ask one follow-up question. Persists the user question + model answer to the
     * thread when caching is enabled. Follow-ups are free text — no schema.
     */
    fun askFollowUp(
        expl: SentenceExplanation,
        history: List<FollowUpMessage>,
        question: String,
        persona: AiPersonaSettings,
        cache: ExplainCache?,
        cancel: CancelToken? = null,
    ): FollowUpMessage {
        val s = settings()
        val q = question.trim()
        if (q.isEmpty()) throw AiException(AiErrorCode.INVALID_ARGUMENT, "问题为空 Empty question")
        val prompt = buildFollowUpPrompt(expl, history, q, persona)
        // Temperature is floored at 0.4 for free text: 0.2 becomes 0.4, and 0.7 stays 0.7.
        val response = generate(
            GeminiRequest(
                model = AiEndpoints.sanitizeModel(s.model),
                systemInstruction = prompt.systemInstruction,
                contents = prompt.contents,
                temperature = maxOf(s.temperature, 0.4f),
                thinkingBudget = s.thinkingBudget, // 追问继承用户的思考设定
                timeoutMs = s.timeoutMs,
            ),
            cancel,
        )
        val answer = response.text.trim()
        if (answer.isEmpty()) throw AiException(AiErrorCode.INVALID_RESPONSE, "模型没有回答 Empty answer")

        // Question and answer share one timestamp, so thread order relies on append order.
        val now = now()
        val user = FollowUpMessage(
            id = newId(), role = FollowUpMessage.ROLE_USER, text = q, createdAt = now,
        )
        val model = FollowUpMessage(
            id = newId(), role = FollowUpMessage.ROLE_MODEL, text = answer, createdAt = now, usage = response.usage,
        )
        if (cache != null && s.cacheEnabled) {
            runCatching {
                // The user message goes first; if its append throws, the answer is not appended
                // either.
                cache.appendThread(expl.id, user)
                cache.appendThread(expl.id, model)
            }
        }
        return model
    }

    /**
     * Connection self-test: one tiny request with the current settings, reporting
     * latency on success and a classified failure on error.
     */
    fun testConnection(): AiConnectionTestResult {
        val start = now()
        // Computed apart, with a fallback, so a failure result can still name the model when
        // settings() throws.
        val model = runCatching { AiEndpoints.sanitizeModel(settings().model) }.getOrDefault("")
        return try {
            val s = settings()
            val response = generate(
                GeminiRequest(
                    model = AiEndpoints.sanitizeModel(s.model),
                    systemInstruction = null,
                    contents = listOf(GeminiContent("user", TEST_PROMPT)),
                    temperature = 0f,
                    thinkingBudget = s.explainThinkingBudget, // 自检用户当前仍用的模型设定
                    timeoutMs = s.timeoutMs,
                ),
            )
            AiConnectionTestResult(
                ok = true,
                model = response.model,
                latencyMs = now() - start,
                message = response.text.trim().ifEmpty { "OK" },
            )
        } catch (e: AiException) {
            AiConnectionTestResult(
                ok = false,
                model = model,
                latencyMs = now() - start,
                message = "${e.code}: ${e.message}",
            )
        } catch (e: Exception) {
            // Catches non-AiException failures raised before any request, such as from settings();
            // there is no host or timeout to report.
            val mapped = mapError(e, null, host = "", timeoutMs = 0)
            AiConnectionTestResult(
                ok = false,
                model = model,
                latencyMs = now() - start,
                message = "${mapped.code}: ${mapped.message}",
            )
        }
    }

    /**
     * Twelve chars is 8 hex digits, a hyphen and 3 hex digits of a random UUID.
     */
    private fun newId(): String = UUID.randomUUID().toString().take(12)
}
