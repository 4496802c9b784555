package com.syvotia.core.ai

import java.io.IOException

/**
 * Minimal synchronous HTTP seam: one POST, one response.
 */
interface HttpTransport {
    /**
     * POST [body] to [url] with [headers]. [timeoutMs] applies
     * to both connect and read. [cancel] aborts an in-flight call from
     * another thread. Returns once the response body has been read in
     * full — caller never has to manage the stream.
     */
    @Throws(IOException::class)
    fun post(
        url: String,
        headers: Map<String, String>,
        body: ByteArray,
        timeoutMs: Int,
        cancel: CancelToken?
    ): Response

    /** Raw HTTP response. Non-2xx are not exceptions — caller decides. */
    data class Response(val status: Int, val body: String)
}
