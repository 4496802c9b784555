package com.syvotia.core.ai

/** 解析后的服务账号字段 */
data class ServiceAccountKey(
    val clientEmail: String,
    val privateKeyPem: String,   // 原样 PEM（含 BEGIN/END 行，来自 json["private_key"]）
    val tokenUri: String = ServiceAccountJwt.DEFAULT_TOKEN_URI,
    val projectId: String? = null,
    val privateKeyId: String? = null   // 私钥 id，签名时作为 JWT header 的 kid
) {
    // 不输出私钥
    override fun toString(): String =
        "ServiceAccountKey(clientEmail=$clientEmail, tokenUri=$tokenUri, projectId=$projectId, privateKeyId=$privateKeyId)"
}
