package com.syvotia.core.ai

import kotlinx.serialization.json.Json

/**
 * AI 链路 JSON 配置：忽略未知字段、编码默认值、宽松解析、不显式写 null、非法值回落默认。
 */
val AiJson = Json {
    // Cache files with unknown extra fields still decode.
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
    explicitNulls = false
    coerceInputValues = true
}
