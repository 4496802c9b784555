package com.syvotia.core.update

/**
 * App-internal update endpoint configuration.
 *
 * Accepts either:
 * - an http(s) prefix ending with "/" (e.g. "https://ghproxy.net/"), which is
 *   prepended to the fixed GitHub API path and to asset download URLs.
 * - an explicit http(s) API URL without a trailing "/" used verbatim for the
 *   release API, while asset download URLs are left unchanged.
 */
data class UpdateEndpointConfig(val customUpdateUrl: String = "") {

    companion object {
        const val DEFAULT_RELEASE_API_URL =
            "https://api.github.com/repos/example-user/example-app/releases/latest"
        const val DEFAULT_RELEASE_HTML_URL =
            "https://github.com/example-user/example-app/releases/latest"
    }

    val trimmed: String get() = customUpdateUrl.trim()

    /** True when the endpoint is a proxy prefix (ends with "/"). */
    val isProxyPrefix: Boolean get() = trimmed.endsWith("/")

    /** Release API URL for the configured endpoint. */
    fun apiUrl(): String = when {
        trimmed.isEmpty() -> DEFAULT_RELEASE_API_URL
        isProxyPrefix -> "$trimmed$DEFAULT_RELEASE_API_URL"
        else -> trimmed
    }

    /** Resolve an asset [assetUrl] relative to the configured endpoint.
     * For proxy prefixes, routes asset downloads through the same
     * prefix. For explicit API endpoints, asset URLs stay unchanged.
     */
    fun downloadUrl(assetUrl: String): String = when {
        !isProxyPrefix -> assetUrl
        assetUrl.startsWith(trimmed) -> assetUrl
        else -> "$trimmed$assetUrl"
    }

    /**
     * Validate the URL. Returns null if the value is blank (= reset to
     * default) or is a valid http(s) URL; otherwise a human-readable
     * description of why it is invalid.
     */
    fun validationError(): String? {
        val v = trimmed
        if (v.isEmpty()) return null
        val lower = v.lowercase()
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return "地址必须以 http:// 或 https:// 开头 URL must start with http(s)://"
        }
        if (v.any { it.isWhitespace() }) return "地址不能包含空格 URL must not contain spaces"
        val authority = v.substringAfter("://").substringBefore('/').substringBefore('?')
        if (authority.isEmpty()) return "地址缺少主机名 URL has no host"
        return null
    }
}
