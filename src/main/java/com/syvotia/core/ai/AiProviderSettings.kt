package com.syvotia.core.ai

import kotlinx.serialization.Serializable

/**
 * API configuration for the AI-assisted features.
 *
 * This supports both the Gemini API/proxy by API key and Google Vertex AI
 * by project with a service account, access token or express API key. [toString] deliberately redacts API keys,
 * proxy headers, service account JSON and access tokens.
 */
@Serializable
data class AiProviderSettings(
    val providerType: String = PROVIDER_GEMINI_API,
    val geminiApiKey: String = "",
    val geminiApiVersion: String = "v1beta",
    /** Optional reverse-proxy/gateway base URL for Gemini API mode. */
    val customBaseUrl: String = "",
    /** Auth style for [customBaseUrl]: `query-key`, `x-goog-api-key`, or `bearer`. */
    val proxyAuthStyle: String = AUTH_STYLE_HEADER,
    /** Optional proxy headers. */
    val extraHeaders: String = "",
    val vertexProject: String = "",
    val vertexLocation: String = "global",
    val vertexAuthMode: String = VERTEX_AUTH_SERVICE_ACCOUNT,
    /** Service account JSON used in service-account mode. */
    val vertexServiceAccountJson: String = "",
    /** Access token used in access-token mode. */
    val vertexAccessToken: String = "",
    /** API key used in Vertex express mode. */
    val vertexApiKey: String = "",
    val model: String = DEFAULT_MODEL,
    val temperature: Float = 0.2f,
    val thinkingBudget: Int = -1,
    val timeoutMs: Int = 60000,
    val cacheEnabled: Boolean = true,
) {
    /** Thinking budget for explanations; a negative budget becomes 0. */
    val explainThinkingBudget: Int get() = if (thinkingBudget < 0) 0 else thinkingBudget

    val isVertex: Boolean get() = providerType == PROVIDER_VERTEX_AI

    /**
     * Selects the key field that matches the current provider.
     */
    val placeholderKey: String get() = if (isVertex) vertexApiKey else geminiApiKey

    /** Whether in-app AI can actually call a provider. */
    val isConfigured: Boolean get() = validationError() == null

    /** Short reason why in-app AI is unavailable; `null` means ready. */
    fun validationError(): String? = when {
        // The model check runs first, so an empty model is reported before any missing credential.
        AiEndpoints.sanitizeModel(model).isEmpty() -> "未设置模型 Model is empty"
        !isVertex -> when {
            // A custom base URL alone passes without an API key, so a proxy can work with no key
            // set.
            AiEndpoints.sanitizeValue(geminiApiKey).isEmpty() && AiEndpoints.normalizeBaseUrl(customBaseUrl).isEmpty() ->
                "未填写 Gemini API Key"
            else -> null
        }
        vertexAuthMode == VERTEX_AUTH_EXPRESS -> if (AiEndpoints.sanitizeValue(vertexApiKey).isEmpty()) "未填写 Vertex Express API Key" else null
        vertexAuthMode == VERTEX_AUTH_ACCESS_TOKEN ->
            if (AiEndpoints.sanitizeValue(vertexProject).isEmpty()) "未填写 Vertex 项目 Project"
            else if (AiEndpoints.sanitizeValue(vertexAccessToken).isEmpty()) "未填写 Access Token"
            else null
        // Service-account mode and any unrecognised vertexAuthMode both reach this branch and need
        // a project and JSON.
        AiEndpoints.sanitizeValue(vertexProject).isEmpty() -> "未填写 Vertex 项目 Project"
        // Whitespace-only JSON counts as missing.
        vertexServiceAccountJson.isBlank() -> "未填写服务账号 JSON Service account JSON"
        else -> null
    }

    /** Sanitizes the model name and replaces an empty or retired Gemini 1.x/2.x model with [DEFAULT_MODEL]. */
    fun withNormalizedModel(): AiProviderSettings {
        var normalized = AiEndpoints.sanitizeModel(model)
        if (normalized.isEmpty() || RETIRED_GEMINI_MODEL.matches(normalized)) {
            normalized = DEFAULT_MODEL
        }
        // Returns the same instance when sanitizing and retirement leave the name unchanged.
        return if (normalized != model) copy(model = normalized) else this
    }

    /** Non-null only when the base URL uses cleartext http to a host that is not allowed. */
    fun connectionWarning(): String? {
        val base = AiEndpoints.normalizeBaseUrl(customBaseUrl)
        // An empty or https base URL never produces a warning.
        if (!base.startsWith("http://", ignoreCase = true)) return null
        val host = AiEndpoints.hostOf(base).lowercase()
        return if (host !in AiEndpoints.CLEARTEXT_HOSTS) {
            "系统禁止明文 http：请使用 https 地址 (cleartext http is blocked)"
        } else null
    }

    /**
     * The base URL is printed normalized but not redacted.
     */
    override fun toString(): String =
        "AiProviderSettings(providerType=$providerType, geminiApiKey=${redact(geminiApiKey)}, " +
            "geminiApiVersion=$geminiApiVersion, customBaseUrl=${AiEndpoints.normalizeBaseUrl(customBaseUrl)}, " +
            "proxyAuthStyle=$proxyAuthStyle, extraHeaders=${redact(extraHeaders)}, " +
            "vertexProject=$vertexProject, vertexLocation=$vertexLocation, " +
            "vertexAuthMode=$vertexAuthMode, vertexServiceAccountJson=${redact(vertexServiceAccountJson)}, " +
            "vertexAccessToken=${redact(vertexAccessToken)}, vertexApiKey=${redact(vertexApiKey)}, " +
            "model=$model, temperature=$temperature, thinkingBudget=$thinkingBudget, " +
            "timeoutMs=$timeoutMs, cacheEnabled=$cacheEnabled)"

    /**
     * Shows only the length, and an empty value prints as "" so a missing secret stays visible.
     */
    private fun redact(value: String): String = if (value.isEmpty()) "\"\"" else "***(${value.length})"

    companion object {
        const val PROVIDER_GEMINI_API = "gemini-api"
        const val PROVIDER_VERTEX_AI = "vertex-ai"
        const val VERTEX_AUTH_EXPRESS = "express-api-key"
        const val VERTEX_AUTH_SERVICE_ACCOUNT = "service-account"
        const val VERTEX_AUTH_ACCESS_TOKEN = "access-token"

        /** Suggested model names. */
        val MODEL_PRESETS = listOf(DEFAULT_MODEL, "gemini-3.8-flash")

        /**
         * As a const, this is inlined at compile time, so MODEL_PRESETS can reference it even
         * though it is declared first.
         */
        const val DEFAULT_MODEL = "gemini-3.5-flash-lite"
        /**
         * Matches Gemini 1.0, 1.5, 2.0 and 2.5 when the version ends the name or is followed by
         * "-" or ".". For example, "gemini-2.5-pro" and "GEMINI-1.5" match, while "gemini-2.50"
         * and "gemini-2.1" do not.
         */
        private val RETIRED_GEMINI_MODEL = Regex("""^gemini-(?:1\.[05]|2\.[05])(?:$|[-.].*)""", RegexOption.IGNORE_CASE)

        val VERTEX_LOCATION_PRESETS = listOf("global", "us-central1", "asia-northeast1", "europe-west1")
        val API_VERSIONS = listOf("v1beta", "v1")
        const val AUTH_STYLE_QUERY = "query-key"
        const val AUTH_STYLE_HEADER = "x-goog-api-key"
        const val AUTH_STYLE_BEARER = "bearer"
    }
}
