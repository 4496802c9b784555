/*
 * Lists the categories an AI failure is reported under for display to the user.
 */
package com.syvotia.core.ai

/** User-presentable AI failure categories. */
enum class AiErrorCode {
    NOT_CONFIGURED,
    AUTH,
    QUOTA,
    TIMEOUT,
    NETWORK,
    INVALID_ARGUMENT,
    NOT_FOUND,
    SAFETY,
    INVALID_RESPONSE,
    CANCELLED,
}
