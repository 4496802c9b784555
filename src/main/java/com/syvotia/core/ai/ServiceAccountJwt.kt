/*
 * Turns a service-account JSON key into a signed JWT-bearer assertion, with no per-call state.
 * parse checks the JSON and copies its fields into a ServiceAccountKey, filling in the default
 * token URI when none is given. signJwt builds the header and claims, base64url-encodes both and
 * signs them with RS256. It gets the RSA key from privateKey, which calls pemToDer. Every failure
 * is raised as AiException with the AUTH code, so callers need to handle only one error type.
 */
package com.syvotia.core.ai

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * RFC 7523 JWT-bearer 服务账号解析 / 签名（纯 JVM）。本类只负责**解析与签名**，换取令牌见
 * ServiceAccountTokenProvider。
 */
object ServiceAccountJwt {
    const val CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform"
    const val DEFAULT_TOKEN_URI = "https://oauth2.googleapis.com/token"
    /** iat 提前量：iat 减 30s 容忍设备时钟偏差 */
    const val CLOCK_SKEW_SECONDS = 30L

    /**
     * 解析服务账号 JSON。非 service_account 类型 / 缺字段 → AiException(AUTH)。
     * @throws AiException AUTH 类
     */
    fun parse(json: String): ServiceAccountKey {
        // Text that is not valid JSON and JSON whose top level is not an object (for example an
        // array) both become null here and end in the same AUTH error.
        val obj = runCatching { aiJson.parseToJsonElement(json.trim()) as? JsonObject }.getOrNull()
            ?: throw AiException(AiErrorCode.AUTH, "服务账号 JSON 无法解析 Service account key is not valid JSON")
        // A missing key, an object or array value, JSON null and a blank string are all treated as
        // absent.
        fun str(k: String): String? = (obj[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

        val type = str("type")
        // A key with no type field is accepted; only a type that is present and differs is
        // rejected.
        if (type != null && type != "service_account") {
            throw AiException(AiErrorCode.AUTH, "JSON 不是服务账号密钥 (type=$type)")
        }
        val email = str("client_email") ?: throw AiException(AiErrorCode.AUTH, "服务账号 JSON 缺少 client_email")
        val pem = str("private_key") ?: throw AiException(AiErrorCode.AUTH, "服务账号 JSON 缺少 private_key")
        // This checks only the PEM label; the base64 body is decoded later, at signing time, so a
        // damaged body is reported then rather than here.
        if (!pem.contains("PRIVATE KEY")) throw AiException(AiErrorCode.AUTH, "private_key 不是 PEM 格式 Not a PEM private key")
        return ServiceAccountKey(
            clientEmail = email, privateKeyPem = pem,
            tokenUri = str("token_uri") ?: DEFAULT_TOKEN_URI,
            projectId = str("project_id"), privateKeyId = str("private_key_id")
        )
    }

    /**
     * PEM → PKCS#8 DER。剥离 BEGIN/END 标头与一切空白。**只接受 PKCS#8**（"PRIVATE KEY"）：
     * 检测到 PKCS#1 "BEGIN RSA PRIVATE KEY" 直接报错。任意标签的 BEGIN/END 行都用通用 strip 去掉。
     * @throws AiException AUTH 类（base64 非法 / PKCS#1）
     */
    fun pemToDer(pem: String): ByteArray {
        // Turns literal two-character backslash-n sequences into real newlines. Without this, the
        // backslashes would stay in the body after whitespace is removed and base64 decoding would
        // fail.
        val n = pem.replace("\\n", "\n")
        // PKCS8EncodedKeySpec cannot read a PKCS#1 body, so that label is refused here with a
        // clearer message.
        if (n.contains("BEGIN RSA PRIVATE KEY")) {
            throw AiException(AiErrorCode.AUTH, "需要 PKCS#8 私钥 (BEGIN PRIVATE KEY)；PKCS#8 key required, got PKCS#1")
        }
        // The [^-]+ label pattern matches any label without hyphens, so lines such as BEGIN
        // PRIVATE KEY and END PRIVATE KEY are removed the same way.
        val body = n.replace(Regex("-----BEGIN [^-]+-----"), "")
            .replace(Regex("-----END [^-]+-----"), "")
        val clean = body.filter { !it.isWhitespace() }
        return try {
            // The basic decoder throws IllegalArgumentException on any character outside the
            // standard base64 alphabet.
            Base64.getDecoder().decode(clean)
        } catch (e: IllegalArgumentException) {
            throw AiException(AiErrorCode.AUTH, "private_key 不是有效的 base64 PEM", e)
        }
    }

    /** base64url 无 padding（JWT 段） */
    fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun privateKey(pem: String): PrivateKey =
        try {
            // Decoding and key import happen again on every signJwt call; nothing is cached.
            KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pemToDer(pem)))
        } catch (e: AiException) {
            // An AiException from pemToDer is rethrown as it is, so its specific message is not
            // wrapped in the generic import error.
            throw e
        } catch (e: Exception) {
            throw AiException(AiErrorCode.AUTH, "无法导入服务账号私钥 Cannot import private key: ${e.message}", e)
        }

    /**
     * 签 JWT。header {alg,typ,kid?}，payload {iss,scope,aud=token_uri,iat,exp=iat+3600}
     * （iat 减 30s 容忍轻微时钟偏差）。签名 SHA256withRSA。
     *
     * header `kid` 用私钥 private_key_id，缺则省略。
     * scope 默认 CLOUD_PLATFORM_SCOPE。
     * @param nowMs 当前毫秒时间戳（测试可注入）
     * @throws AiException AUTH
     */
    fun signJwt(key: ServiceAccountKey, nowMs: Long, scope: String = CLOUD_PLATFORM_SCOPE): String {
        // Integer division drops the milliseconds, then the clock-skew margin is subtracted. For
        // example, nowMs 1_700_000_000_500 gives iat 1_699_999_970 and exp 1_700_003_570, so the
        // assertion is valid for one hour starting 30 s in the past.
        val nowSec = nowMs / 1000 - CLOCK_SKEW_SECONDS
        val header = buildJsonObject {
            put("alg", "RS256"); put("typ", "JWT")
            // The kid entry is left out entirely when the key has no private_key_id.
            if (key.privateKeyId != null) put("kid", key.privateKeyId)
        }
        val claims = buildJsonObject {
            put("iss", key.clientEmail)
            put("scope", scope)
            put("aud", key.tokenUri)
            put("iat", nowSec); put("exp", nowSec + 3600)
        }
        // The signing input is the encoded header and encoded claims joined by a dot, as JWS
        // compact form requires.
        val unsigned = base64Url(header.toString().toByteArray(Charsets.UTF_8)) + "." +
            base64Url(claims.toString().toByteArray(Charsets.UTF_8))
        val sig = Signature.getInstance("SHA256withRSA").apply {
            initSign(privateKey(key.privateKeyPem))
            update(unsigned.toByteArray(Charsets.UTF_8))
        }.sign()
        // The result has three dot-separated segments: header, claims and signature.
        return unsigned + "." + base64Url(sig)
    }
}
