package com.syvotia.core.ai

/**
 * Release endpoints plus the optional BYO update-URL prefix, in one place.
 *
 * Defaults point at the `ai-pack-v1` release of the project's GitHub repository.
 */
data class AiPackEndpointConfig(
    /** GitHub Releases API metadata endpoint. */
    val apiUrl: String = DEFAULT_API_URL,

    /** Browser download URL of the asset. */
    val assetUrl: String = DEFAULT_ASSET_URL,

    /** Asset filename inside the GitHub Release. */
    val assetName: String = OfflineAiPack.FILE_NAME,

    /**
     * Optional BYO prefix, including its trailing slash
     * (e.g. `https://download.example/`). Only used when, once trimmed, it
     * starts with `http://` or `https://` and ends with a slash.
     */
    val proxyPrefix: String = "",
) {
    /** The trimmed [proxyPrefix] if it is a usable http(s) prefix, otherwise empty. */
    private val prefix: String
        get() = proxyPrefix.trim().takeIf {
            it.endsWith("/") && (it.startsWith("https://") || it.startsWith("http://"))
        } ?: ""

    /** Resolves [apiUrl] through the BYO prefix when needed. */
    fun resolvedApiUrl(): String = route(apiUrl)

    /** Resolves [assetUrl] through the BYO prefix when needed. */
    fun resolvedAssetUrl(): String = route(assetUrl)

    /** Idempotently routes [url]: a leading prefix already in place is not duplicated. */
    fun route(url: String): String =
        if (prefix.isNotEmpty() && !url.startsWith(prefix)) prefix + url else url

    /** The URL of the SHA-256 sidecar file next to [url]. */
    fun sidecarUrl(url: String): String = url + SHA256_SUFFIX

    companion object {
        const val OWNER_REPO = "example-owner/syvotia"
        const val TAG = "ai-pack-v1"
        /**
         * Appended to the whole URL, so "....wa2ai" becomes "....wa2ai.sha256".
         */
        const val SHA256_SUFFIX = ".sha256"
        const val DEFAULT_API_URL =
            "https://api.github.com/repos/$OWNER_REPO/releases/tags/$TAG"
        const val DEFAULT_ASSET_URL =
            "https://github.com/$OWNER_REPO/releases/download/$TAG/${OfflineAiPack.FILE_NAME}"

        /** Adopts a build's BYO update-URL prefix (trimmed, kept only with a trailing slash). */
        fun fromUpdateUrl(customUpdateUrl: String?): AiPackEndpointConfig {
            // Only the trailing slash is checked here; a value without an http(s) scheme is later
            // dropped by the prefix getter. Null or a missing slash leaves URLs direct.
            val prefix = customUpdateUrl?.trim()?.takeIf { it.endsWith("/") }

            return AiPackEndpointConfig(proxyPrefix = prefix ?: "")
        }
    }

}
