package com.syvotia.core.ai

import java.net.URLEncoder

/**
 * URL and header building for both supported clouds (Gemini and Vertex AI).
 *
 * This is the single place that must understand the many ways a user can paste
 * an endpoint. The override is never trusted to be "just a host": a pasted full
 * path (including the whole `generateContent` URL) is normalized, never doubled up.
 */
object AiEndpoints {

    /** The official Generative Language host, used when no override is set. */
    const val DEFAULT_GEMINI_BASE = "https://generativelanguage.googleapis.com"

    /** Hosts that may use plain `http://`. */
    val CLEARTEXT_HOSTS: Set<String> = setOf(
        "localhost",
        "127.0.0.1",
        "10.0.2.2",
    )


    /* ------------------------------------------------------------------ */
    /* Base URL                                                           */
    /* ------------------------------------------------------------------ */

    private val VERSION_SEGMENT = Regex("""/(v\d+(?:(?:alpha|beta)\d*)?)(?=/|$)""", RegexOption.IGNORE_CASE)
    private val ENDPOINT_TAIL = Regex("""/(models|publishers|projects)(/.*)?$""", RegexOption.IGNORE_CASE)
    private val SCHEME = Regex("""^[A-Za-z][A-Za-z0-9+.-]*://""")
    private val HEADER_TOKEN = Regex("""[!#$%&'*+.^_`|~0-9A-Za-z-]+""")

    /** Removes whitespace, strips query/fragment, adds a default scheme and cuts a pasted endpoint path. */
    private fun cleanBase(raw: String): String {
        var u = sanitizeValue(raw).filterNot { it.isWhitespace() }
        if (u.isEmpty()) return u
        u = u.substringBefore('#').substringBefore('?')
        u = if (SCHEME.containsMatchIn(u)) {
            u.substringBefore("://").lowercase() + "://" + u.substringAfter("://")
        } else {
            "https://$u"
        }
        u = u.trimEnd('/')
        // Strip only a trailing endpoint path on the real path, never inside the
        // scheme or the host.
        val authority = u.indexOf("://") + 3
        val pathStart = u.indexOf('/', authority).let { if (it < 0) u.length else it }
        ENDPOINT_TAIL.find(u.substring(pathStart))?.let {
            u = u.substring(0, pathStart + it.range.first)
        }
        return u.trimEnd('/')
    }

    /**
     * API-root URL for a user-entered base, with any version path segment removed.
     * Domain-only input returns the clean host (version applied later).
     */
    fun normalizeBaseUrl(raw: String): String {
        val u = cleanBase(raw)
        if (u.isEmpty()) return u
        // Only strip a version from a URL that has a real path; a bare domain has
        // no version, and its host name must stay untouched.
        val authority = u.indexOf("://") + 3
        if (u.indexOf('/', authority) < 0) return u
        return u.replace(VERSION_SEGMENT, "").trimEnd('/')
    }

    /** Version a user typed into the path of the pasted URL, if any. */
    fun pastedVersion(raw: String): String? {
        val u = cleanBase(raw)
        if (u.isEmpty()) return null
        if (u.indexOf('/', u.indexOf("://") + 3) < 0) return null
        return VERSION_SEGMENT.find(u)?.groupValues?.get(1)?.lowercase()
    }

    /** Gemini host after the pasted URL override is applied. */
    fun geminiBase(settings: AiProviderSettings): String {
        val base = normalizeBaseUrl(settings.customBaseUrl)
        return base.ifEmpty { DEFAULT_GEMINI_BASE }
    }

    /** Vertex regional host after the pasted override is applied. */
    fun vertexBase(settings: AiProviderSettings): String {
        val custom = normalizeBaseUrl(settings.customBaseUrl)
        if (custom.isNotEmpty()) return custom
        val location = sanitizeValue(settings.vertexLocation).filterNot { it.isWhitespace() }
            .ifEmpty { "global" }
        return if (location == "global") {
            "https://aiplatform.googleapis.com"
        } else {
            "https://$location-aiplatform.googleapis.com"
        }
    }

    /**
     * Gemini version segment. A version pasted into the override wins, then the
     * configured field, then a default.
     */
    fun geminiVersion(settings: AiProviderSettings): String =
        pastedVersion(settings.customBaseUrl)
            ?: sanitizeValue(settings.geminiApiVersion).trim('/').ifEmpty { "v1beta" }

    /**
     * Vertex module version: the pasted version when present, else `v1`.
     */
    fun vertexVersion(settings: AiProviderSettings): String =
        pastedVersion(settings.customBaseUrl) ?: "v1"

    /* ------------------------------------------------------------------ */
    /* Endpoint URL                                                       */
    /* ------------------------------------------------------------------ */

    /** Percent-encodes as UTF-8, with spaces as `%20`. */
    private fun enc(v: String): String =
        URLEncoder.encode(v.trim(), "UTF-8").replace("+", "%20")

    /**
     * The full `:generateContent` URL.
     * Works whether [settings] is the effective provider or an override target.
     */
    fun generateContentUrl(settings: AiProviderSettings, model: String = settings.model): String {
        val modelPart = enc(sanitizeModel(model))
        return if (!settings.isVertex) {
            val base = geminiBase(settings)
            val version = geminiVersion(settings)
            val url = "$base/$version/models/$modelPart:generateContent"
            val apiKey = sanitizeValue(settings.geminiApiKey)
            if (settings.proxyAuthStyle == AiProviderSettings.AUTH_STYLE_QUERY && apiKey.isNotEmpty()) {
                "$url?key=${enc(apiKey)}"
            } else {
                url
            }
        } else {
            val base = vertexBase(settings)
            val version = vertexVersion(settings)
            val projectSegment = "$base/$version"
            if (settings.vertexAuthMode == AiProviderSettings.VERTEX_AUTH_EXPRESS) {
                "$projectSegment/publishers/google/models/$modelPart:generateContent?key=" +
                    enc(sanitizeValue(settings.vertexApiKey))
            } else {
                val location = sanitizeValue(settings.vertexLocation).filterNot { it.isWhitespace() }
                    .ifEmpty { "global" }
                "$projectSegment/projects/${enc(sanitizeValue(settings.vertexProject))}" +
                    "/locations/${enc(location)}/publishers/google/models/$modelPart" +
                    ":generateContent"
            }
        }
    }

    /** Masks the value after `?key=` or `&key=` so a URL is safe to show in an error message. */
    fun redactUrl(url: String): String =
        url.replace(Regex("""([?&]key=)[^&#]*"""), "$1***")

    /* ------------------------------------------------------------------ */
    /* Headers                                                            */
    /* ------------------------------------------------------------------ */

    /**
     * Request headers for [settings]. [bearerToken] is supplied by the Vertex
     * token acquisition path; express-key mode passes the key in the URL instead,
     * so no Authorization header is added.
     */
    fun headers(settings: AiProviderSettings, bearerToken: String? = null): Map<String, String> {
        // LinkedHashMap keeps insertion order.
        val out = LinkedHashMap<String, String>()
        out["Content-Type"] = "application/json"

        if (!settings.isVertex) {
            // The key travels in exactly one place, chosen by one field.
            // `query-key` carries it in the URL and must not also set a header.
            val apiKey = sanitizeValue(settings.geminiApiKey)
            if (apiKey.isNotEmpty()) {
                when (settings.proxyAuthStyle) {
                    AiProviderSettings.AUTH_STYLE_BEARER -> out["Authorization"] = "Bearer $apiKey"
                    AiProviderSettings.AUTH_STYLE_QUERY -> Unit
                    else -> out["x-goog-api-key"] = apiKey
                }
            }
        } else if (settings.vertexAuthMode != AiProviderSettings.VERTEX_AUTH_EXPRESS) {
            val token = sanitizeValue(bearerToken.orEmpty())
            if (token.isNotEmpty()) out["Authorization"] = "Bearer $token"
        }

        // Pasted header lines. `{apiKey}` in a value is replaced with the placeholder
        // key; a user-set header of the same name replaces the built-in (case-insensitive).
        for ((name, value) in parseExtraHeaders(
            settings.extraHeaders,
            sanitizeValue(settings.placeholderKey),
        )) {
            out.keys.firstOrNull { it.equals(name, ignoreCase = true) }?.let { out.remove(it) }
            out[name] = value
        }
        return out
    }

    /**
     * Invisible Unicode beyond ASCII whitespace that `trim` keeps: NBSP (U+00A0),
     * the mongolian vowel separator (U+180E), the U+2000 block of spaces and
     * zero-width marks, the line/paragraph separators and narrow NBSP, the medium
     * math space and invisible operators, the ideographic space, the BOM and any
     * other format character.
     */
    private fun isUnicodeInvisibleOrOddSpace(c: Char): Boolean {
        if (c == '\u00A0' || c == '\u180E') return true
        if (c in '\u2000'..'\u200F') return true // space separators + zero-width/RLM
        if (c in '\u2028'..'\u202F') return true // line/paragraph separators + narrow NBSP
        if (c in '\u205F'..'\u206F') return true // medium math space + invisible operators
        if (c == '\u3000' || c == '\uFEFF') return true // ideographic space, BOM
        return Character.getType(c).toByte() == Character.FORMAT // remaining zero-widths
    }

    /** Drops control and invisible characters, then trims. */
    fun sanitizeValue(v: String): String {
        val out = StringBuilder(v.length)
        for (c in v) {
            val code = c.code
            if (code < 0x20 || code == 0x7F || code in 0x80..0x9F) continue
            if (isUnicodeInvisibleOrOddSpace(c)) continue
            out.append(c)
        }
        return out.toString().trim()
    }

    /** A model id pasted as the full resource path still resolves to the bare id. */
    private val MODEL_PREFIX = Regex("""^models/""", RegexOption.IGNORE_CASE)

    /** Normalizes a user-entered model name to the bare id: no whitespace, no leading `models/`. */
    fun sanitizeModel(v: String): String {
        val compact = sanitizeValue(v).filterNot { it.isWhitespace() }
        return compact.replace(MODEL_PREFIX, "")
    }

    /**
     * Splits pasted header text into `(name, value)` pairs. A pair is kept only when
     * the line contains a `:` after a non-empty name that matches the header-token
     * pattern. `{apiKey}` in a value is substituted with [apiKey], and the value is
     * sanitized after the substitution.
     */
    fun parseExtraHeaders(text: String, apiKey: String): List<Pair<String, String>> {
        return text.split('\n', '\r').mapNotNull { rawLine ->
            val line = sanitizeValue(rawLine)
            val colon = line.indexOf(':')
            if (colon <= 0) return@mapNotNull null
            val name = line.substring(0, colon).trim()
            if (!HEADER_TOKEN.matches(name)) return@mapNotNull null
            val value = sanitizeValue(line.substring(colon + 1).replace("{apiKey}", apiKey))
            name to value
        }
    }

    /** Hostname of a URL. Drops userinfo and port, keeps an IPv6 literal bracketed. */
    fun hostOf(url: String): String =
        url.substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')
            .let { if (it.startsWith("[")) it.substringBefore(']') + "]" else it.substringBefore(':') }
}
