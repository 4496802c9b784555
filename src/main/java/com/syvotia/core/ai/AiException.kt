package com.syvotia.core.ai

/**
 * A domain AI failure carrying a translated [code] and a user-presentable [message].
 *
 * [httpStatus] is the provider HTTP status when known.
 */
class AiException(
    val code: AiErrorCode,
    message: String,
    cause: Throwable? = null,
    val httpStatus: Int? = null,
) : RuntimeException(message, cause)
