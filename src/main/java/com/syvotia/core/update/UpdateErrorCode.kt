package com.syvotia.core.update

/** Categories of update failures. */
enum class UpdateErrorCode {
    NETWORK,
    TIMEOUT,
    HTTP,
    INVALID_RESPONSE,
    CORRUPT_DOWNLOAD,
    CANCELLED,
    INVALID_ARGUMENT,
}
