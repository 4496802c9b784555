/*
 * Sends one POST through HttpURLConnection and returns the status with the whole body as UTF-8
 * text, so non-2xx statuses come back as responses rather than exceptions. Control runs through a
 * cancel check, opening the connection, tying its disconnect to the token, configuring and writing
 * the body, and reading the response, then always detaching and disconnecting.
 */
package com.syvotia.core.ai

import java.io.IOException
import java.net.HttpRetryException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Production [HttpTransport] backed by [HttpURLConnection].
 *
 * Cancellation: the connection's `disconnect()` is registered through
 * the supplied [CancelToken] via [CancelToken.attach], so cancelling
 * from another thread aborts the in-flight call.
 */
class HttpUrlConnectionTransport : HttpTransport {

    override fun post(
        url: String,
        headers: Map<String, String>,
        body: ByteArray,
        timeoutMs: Int,
        cancel: CancelToken?
    ): HttpTransport.Response {
        if (cancel?.isCancelled == true) throw IOException("cancelled")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // Attached before any network step, so a cancel from another thread during connect,
            // write or read disconnects this connection.
            cancel?.attach { conn.disconnect() }
            conn.requestMethod = "POST"
            // Floored at 1000 ms, so a timeoutMs of 0 or 200 becomes 1000 and zero never means
            // wait forever.
            conn.connectTimeout = timeoutMs.coerceAtLeast(1000)
            conn.readTimeout = timeoutMs.coerceAtLeast(1000)
            conn.doOutput = true
            conn.useCaches = false
            conn.instanceFollowRedirects = true
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            // Sends body.size as the fixed Content-Length instead of buffering the whole body
            // first.
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }

            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            // A null errorStream yields an empty body.
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return HttpTransport.Response(status, text)
        } catch (e: HttpRetryException) {
            // In streaming mode a response that would need the request
            // to be resent cannot be followed; report its status and reason.
            return HttpTransport.Response(e.responseCode(), e.reason ?: "")
        } finally {
            cancel?.detach()
            // Runs on every exit path, including the return from the catch.
            conn.disconnect()
        }
    }
}
