/*
 * Exchanges a signed JWT assertion for an OAuth access token and caches it. The constructor parses
 * the key right away, so a bad JSON key fails when the provider is built rather than on first use.
 * token() is synchronized and returns the cached token until 60 s before it expires. Otherwise it
 * signs a new assertion, posts it as a form to the key's token URI through the transport, and
 * stores the access token with its expiry. I/O failures become CANCELLED or NETWORK errors;
 * rejected or malformed replies become AUTH errors.
 */
package com.syvotia.core.ai

import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 用本地私钥换 OAuth Bearer token，缓存到过期前（TTL - 60s skew）。
 *
 * @param timeoutMs 换票网络超时
 * @param viaProxy 换票是否经代理出口（决定 NETWORK 是否追加"token endpoint 须直连"提示）
 * @param now 时钟注入（测试用，默认系统毫秒）
 * @param transport 换票用 HttpTransport
 */
class ServiceAccountTokenProvider(
    json: String,
    private val transport: HttpTransport,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val viaProxy: Boolean = false,
    private val timeoutMs: Int = 30_000
) {
    private val key: ServiceAccountKey = ServiceAccountJwt.parse(json)   // 解析失败在此抛 AUTH

    /** 服务账号 JSON 指纹（SHA-256 前 16 hex） */
    val keyFingerprint: String = ExplainCache.sha256Hex(json.trim()).take(16)

    // This is written only after a successful exchange. A failed exchange leaves the old entry in
    // place, so the next call tries again.
    private var cached: Pair<String, Long>? = null   // token → 过期 epoch ms

    /**
     * 取 Bearer token（缓存命中直接返回）。
     * @throws AiException AUTH（私钥/签名/换票被拒）/ NETWORK（token endpoint 不可达）/CANCELLED
     */
    @Synchronized
    fun token(cancel: CancelToken? = null): String {
        // For example, with expires_in 3600 the token is reused while now() is earlier than
        // issuedAt plus 3_540_000 ms.
        cached?.let { (t, exp) -> if (now() < exp - REFRESH_SKEW_MS) return t }   // 未到提前刷新点则复用缓存
        // Expiry is counted from before the request is sent, so network delay shortens the cached
        // lifetime instead of stretching it past the server's expiry.
        val issuedAt = now()
        val jwt = ServiceAccountJwt.signJwt(key, issuedAt)   // 签名（失败 AUTH，此时未换票）

        val body = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "UTF-8") +
            "&assertion=" + URLEncoder.encode(jwt, "UTF-8")
        val resp = try {
            transport.post(key.tokenUri, mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                body.toByteArray(Charsets.UTF_8), timeoutMs, cancel)
        } catch (e: IOException) {
            // A cancelled request also shows up as an IOException, so the cancel token is checked
            // to tell cancellation apart from a network fault.
            if (cancel?.isCancelled == true) throw AiException(AiErrorCode.CANCELLED, "Request cancelled", e)
            throw AiException(
                AiErrorCode.NETWORK,
                "令牌服务器不可达 Token endpoint unreachable (${AiEndpoints.hostOf(key.tokenUri)}): ${e.message}" +
                    if (viaProxy) "；服务账号换取令牌需直连 oauth2.googleapis.com，走代理时建议用 Access Token / Express Key 或由代理注入鉴权" else "",
                e
            )
        }
        if (resp.status !in 200..299) {
            // invalid_grant or Invalid JWT usually means the iat/exp window was rejected, which a
            // wrong device clock causes. The message includes only the first 200 characters of the
            // body.
            val hint = if (Regex("invalid_grant|Invalid JWT", RegexOption.IGNORE_CASE).containsMatchIn(resp.body))
                "（请检查设备时间是否准确 check device clock）" else ""
            throw AiException(AiErrorCode.AUTH,
                "服务账号换取令牌失败 Token exchange failed (HTTP ${resp.status}): ${resp.body.take(200)}$hint",
                httpStatus = resp.status)
        }
        // 只收 2xx：解析 access_token + expires_in（缺失或非正数则按 3600）
        val obj = runCatching { aiJson.parseToJsonElement(resp.body) as? kotlinx.serialization.json.JsonObject }.getOrNull()
            ?: throw AiException(AiErrorCode.AUTH, "令牌服务器返回了非 JSON Token endpoint returned non-JSON")
        val access = (obj["access_token"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw AiException(AiErrorCode.AUTH, "令牌服务器未返回 access_token")
        // expires_in may be a JSON number or a numeric string; a missing, non-numeric, zero or
        // negative value falls back to 3600 s.
        val expiresIn = (obj["expires_in"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()?.takeIf { it > 0 } ?: 3600
        cached = access to (issuedAt + expiresIn * 1000)
        return access
    }

    companion object {
        /** 提前刷新量（过期前 60s 算过期） */
        const val REFRESH_SKEW_MS = 60_000L
    }
}
