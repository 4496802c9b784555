/*
 * An IOException tagged with an UpdateErrorCode, and with an httpStatus that defaults to 0.
 */
package com.syvotia.core.update

import java.io.IOException

class UpdateException(
    val code: UpdateErrorCode,
    message: String,
    cause: Throwable? = null,
    val httpStatus: Int = 0,
) : IOException(message, cause)
