/*
 * Fetches release metadata for the offline AI pack and downloads the pack to a local file,
 * blocking the calling thread throughout. fetchInfo reads the release JSON through parseRelease
 * and, on any failure except cancellation, returns a fallback pointing at the configured default
 * asset with the error kept as text. download drives transfer, which streams into a ".part" file
 * and resumes with an HTTP Range, then verifyAndInstall checks size, SHA-256 and archive
 * readability before moving the partial onto the destination. Every request goes through
 * openFollowingRedirects, which hooks the cancel token to the live connection; callers detach it
 * and disconnect in finally. mapError folds raw exceptions into UpdateException codes.
 */
package com.syvotia.core.ai

import com.syvotia.core.update.UpdateErrorCode
import com.syvotia.core.update.UpdateException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Downloads the offline AI pack: queries the release metadata, then streams the pack
 * (resume + progress + SHA-256 + opener validation + atomic install).
 * All network/filesystem work happens on the caller's thread (blocking) — callers
 * must run it off the main thread.
 *
 * The connection factory is injectable.
 */
class AiPackDownloader(
    private val openConnection: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {

    /**
     * Query the release metadata. Ordinary network/HTTP failures do not throw: they
     * are folded into an [AiPackRemoteInfo] pointing at the default asset URL, with a
     * human-readable [AiPackRemoteInfo.apiError].
     *
     * It still rethrows [UpdateException] for [UpdateErrorCode.CANCELLED] so the caller
     * can distinguish a cancel from a failure.
     */
    fun fetchInfo(
        endpoint: AiPackEndpointConfig = AiPackEndpointConfig(),
        cancel: CancelToken? = null,
        timeoutMs: Int = 15_000,
    ): AiPackRemoteInfo {
        // Endpoint resolution errors propagate to the caller.
        val apiUrl = endpoint.resolvedApiUrl()
        // Declared outside the try so the finally block can disconnect it on every exit, including
        // the early return on success.
        var conn: HttpURLConnection? = null
        // The try expression yields an error text on every path except the early return below, so
        // reaching the fallback after it always means the metadata lookup failed.
        val statusMessage = try {
            conn = openFollowingRedirects(
                apiUrl,
                headers = mapOf(
                    "Accept" to "application/vnd.github+json",
                    "X-GitHub-Api-Version" to "2022-11-28",
                    "User-Agent" to USER_AGENT,
                ),
                cancel = cancel,
                connectTimeoutMs = timeoutMs,
                readTimeoutMs = timeoutMs,
            )
            // This is the status of the last hop, because openFollowingRedirects only returns a
            // connection whose status is not a redirect.
            val status = conn.responseCode
            if (status !in 200..299) {
                // Non-2xx is reported through the status message instead of thrown.
                httpError(conn, status, "查询离线包失败").message ?: "HTTP $status"
            } else {
                // The body is capped at MAX_JSON_BYTES (2 MiB); a larger body throws
                // INVALID_RESPONSE, which the catch below turns into status text.
                val json = conn.inputStream.readLimited(MAX_JSON_BYTES, cancel)
                val found = parseRelease(json, endpoint.assetName)
                // Keeps everything parseRelease found but replaces the download URL with the
                // result of endpoint.route applied to it.
                if (found != null) return found.copy(downloadUrl = endpoint.route(found.downloadUrl))
                // No matching asset: report it through the status message.
                "发布中没有 ${endpoint.assetName} Release has no pack asset"
            }
        } catch (e: Exception) {
            // When the token is cancelled, mapError reports CANCELLED whatever exception surfaced,
            // so a disconnect caused by the cancel is not mistaken for a network error.
            val mapped = mapError(e, cancel, apiUrl, timeoutMs)
            // Only a cancel escapes; every other failure, malformed release JSON included, becomes
            // the apiError text on the fallback.
            if (mapped.code == UpdateErrorCode.CANCELLED) throw mapped
            mapped.message ?: mapped.code.name
        } finally {
            // Runs on all exits, including the successful return, removing the disconnect hook
            // before the connection is closed.
            cancel?.detach()
            conn?.disconnect()
        }
        // Fallback metadata: size -1 and a null sha256 mean download skips the size checks and
        // verifyAndInstall depends on the sidecar lookup for a checksum.
        return AiPackRemoteInfo(
            tag = AiPackEndpointConfig.TAG,
            assetName = endpoint.assetName,
            downloadUrl = endpoint.resolvedAssetUrl(),
            sizeBytes = -1L,
            sha256 = null,
            updatedAt = null,
            fromFallback = true,
            apiError = statusMessage,
        )
    }

    /** The in-progress partial file for [destFile]. */
    fun partFile(destFile: File): File = File(destFile.path + PART_SUFFIX)

    /**
     * Stream [info] to [destFile] (resume + progress + SHA-256 + opener validation
     * + atomic install). Returns the final [destFile]; on corrupt content it is never
     * installed and the partial is deleted. May be called again to resume a partial
     * left by a transient failure without re-downloading consumed bytes.
     *
     * @param onProgress (downloadedBytes, totalBytes); totalBytes is non-positive when unknown.
     */
    fun download(
        info: AiPackRemoteInfo,
        destFile: File,
        cancel: CancelToken? = null,
        connectTimeoutMs: Int = 20_000,
        readTimeoutMs: Int = 60_000,
        sidecarLookup: Boolean = true,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): File {
        // The mkdirs result is ignored; an unusable directory shows up later as a storage error
        // when the partial is opened for writing.
        destFile.parentFile?.mkdirs()
        // The partial sits beside the destination, e.g. pack.bin is downloaded into pack.bin.part.
        val part = partFile(destFile)

        // A partial bigger than the advertised size can never be resumed — discard it.
        if (info.sizeBytes > 0 && part.length() > info.sizeBytes) part.delete()

        // Transfer with ONE inline retry from offset 0 when the partial was discarded.
        var attempt = 0
        while (true) {
            // The resume offset is the partial's current length, or 0 when no partial exists.
            val existing = if (part.isFile) part.length() else 0L
            // Only possible when the size is known; with sizeBytes -1 a finished partial is
            // requested again with a Range, and the server answers 416 or 206.
            if (info.sizeBytes > 0 && existing == info.sizeBytes) {
                // Already fully downloaded by a previous (interrupted) run; fall
                // through to verification so a finished partial isn't re-streamed.
                onProgress(existing, info.sizeBytes)
                // Skips transfer entirely and goes straight to verification.
                break
            }
            // transfer returns true only after it has deleted the partial; its exceptions leave
            // download here without verification, keeping the partial for a later resume.
            val restartFromZero = transfer(
                info = info,
                part = part,
                existing = existing,
                cancel = cancel,
                connectTimeoutMs = connectTimeoutMs,
                readTimeoutMs = readTimeoutMs,
                onProgress = onProgress,
            )
            // At most two transfers run: the first and one restart from offset 0. A second restart
            // request breaks out with no partial, and verifyAndInstall then fails with "Download
            // missing".
            if (restartFromZero && attempt == 0) {
                attempt++
                continue
            }
            break
        }

        // Verification runs once, after the loop, for both the streamed and the already-complete
        // paths.
        try {
            verifyAndInstall(info, part, destFile, cancel, connectTimeoutMs, readTimeoutMs, sidecarLookup)
        } catch (e: UpdateException) {
            // Never keep or resume a corrupt partial; the next attempt starts clean.
            if (e.code == UpdateErrorCode.CORRUPT_DOWNLOAD) part.delete()
            // Codes other than CORRUPT_DOWNLOAD, such as a cancel or a failed move, keep the
            // verified or partial file for another attempt.
            throw e
        }
        return destFile
    }

    /**
     * Read the body into [part], resuming when possible:
     *  - `200` → write the full body from offset 0.
     *  - `206` → validate `Content-Range` and append; a mismatch discards the partial.
     *  - `416` → complete if the `Content-Range` total equals [existing]; otherwise
     *    the partial is discarded.
     *  - Drop mid-stream → throw a resumable network error, KEEP the partial.
     *
     * @return true if the partial was discarded and a full restart is needed.
     */
    private fun transfer(
        info: AiPackRemoteInfo,
        part: File,
        existing: Long,
        cancel: CancelToken?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        onProgress: (Long, Long) -> Unit,
    ): Boolean {
        // "Accept-Encoding: identity" asks for the raw bytes, so Range offsets and Content-Length
        // count the same bytes that are written to the file.
        val headers = LinkedHashMap<String, String>().apply {
            put("Accept", "application/octet-stream")
            put("Accept-Encoding", "identity")
            put("User-Agent", USER_AGENT)
            // Open-ended range from the current length, e.g. existing 1000 sends "bytes=1000-".
            if (existing > 0) put("Range", "bytes=$existing-")
        }
        var conn: HttpURLConnection? = null
        try {
            conn = openFollowingRedirects(info.downloadUrl, headers, cancel, connectTimeoutMs, readTimeoutMs)
            val status = conn.responseCode
            when (status) {
                416 -> {
                    val crTotal = conn.getHeaderField("Content-Range")
                        ?.substringAfter('/')?.trim()?.toLongOrNull()
                    // A missing or unparseable header gives null, which never equals existing, so
                    // the partial is dropped.
                    if (crTotal == existing) {
                        onProgress(existing, existing)
                        return false
                    }
                    part.delete()
                    return true // unsatisfiable range → restart clean
                }
                // Any other status, including 404 or 5xx, is raised through httpError; redirects
                // were already followed, so 3xx does not arrive here.
                200, 206 -> Unit
                else -> throw httpError(conn, status, "下载离线包失败")
            }

            val isRange = status == 206
            var startOffset = 0L
            var total = info.sizeBytes
            if (isRange) {
                val range = parseContentRange(conn.getHeaderField("Content-Range"))
                // The served range must start exactly at the partial's length; a 206 when no Range
                // was sent, or one without a parseable Content-Range, cannot be appended either.
                if (existing == 0L || range == null || range.first != existing) {
                    // A 206 that does not continue the partial cannot be appended —
                    // drop the partial and start over.
                    part.delete()
                    return true
                }
                // The Content-Range total wins; with a "*" total (parsed as -1) it falls back to
                // offset plus length, e.g. 1000 + 4000 = 5000.
                if (range.third > 0L) total = range.third
                else {
                    val clen = conn.contentLengthLong
                    if (clen > 0L) total = existing + clen
                }
                startOffset = existing
            } else {
                // A 200 carries the whole file, so its Content-Length is the total; startOffset
                // stays 0 and the partial is overwritten.
                val clen = conn.contentLengthLong
                if (clen > 0L) total = clen
            }

            val ctype = conn.contentType ?: ""
            // A host that answers with an HTML page under status 200 would otherwise be saved as
            // the pack.
            if (ctype.trim().startsWith("text/html", ignoreCase = true)) {
                throw UpdateException(
                    UpdateErrorCode.CORRUPT_DOWNLOAD,
                    "服务器返回了网页而不是离线包 Server returned a web page",
                )
            }
            // Reject a transfer whose total disagrees with the advertised size.
            if (info.sizeBytes > 0 && total > 0 && total != info.sizeBytes) {
                // Deleted so the next attempt restarts; e.g. release size 5000 but the server
                // totals 6000.
                part.delete()
                throw UpdateException(
                    UpdateErrorCode.CORRUPT_DOWNLOAD,
                    "文件大小不符 Size mismatch (${total}/${info.sizeBytes})",
                )
            }
            // Appends only for 206; for 200 the file is truncated and rewritten from byte 0.
            conn.inputStream.stream(part, append = isRange, startOffset, total, cancel, onProgress)
            return false
        } catch (e: Exception) {
            // Partial body preserved for resume.
            throw mapError(e, cancel, info.downloadUrl, readTimeoutMs)
        } finally {
            // Detached after the stream ends so a later cancel does not touch a closed connection.
            cancel?.detach()
            conn?.disconnect()
        }
    }

    /** Stream the receiver → [part], reporting progress, honouring cancel, detecting drop. */
    private fun InputStream.stream(
        part: File,
        append: Boolean,
        start: Long,
        total: Long,
        cancel: CancelToken?,
        onProgress: (Long, Long) -> Unit,
    ) {
        // Counts from the resume offset, so progress and size checks refer to the whole file
        // rather than this response alone.
        var written = start
        val buf = ByteArray(BUFFER)
        // -1 forces a progress report after the first chunk.
        var lastReport = -1L
        var lastReportAt = 0L
        // use closes the network stream on every exit.
        use { input ->
            val output = try {
                // append false truncates any existing partial.
                FileOutputStream(part, append)
            } catch (e: IOException) {
                throw storageError(e)
            }
            output.use { out ->
                while (true) {
                    // Checked before every read; the cancel hook's disconnect can also break a
                    // blocked read, which is re-checked in the IOException branch.
                    if (cancel?.isCancelled == true) throw cancelled()
                    val n = try {
                        input.read(buf)
                    } catch (e: SocketTimeoutException) {
                        // SocketTimeoutException is an IOException, so it is caught first to keep
                        // it out of the dropped-connection branch.
                        throw e // stalled but connected — outer mapError → TIMEOUT
                    } catch (e: IOException) {
                        if (cancel?.isCancelled == true) throw cancelled()
                        // A drop is NETWORK, and the bytes already written stay in the partial for
                        // the next call to resume from.
                        throw UpdateException(
                            UpdateErrorCode.NETWORK,
                            "网络中断，可重试继续下载 Connection dropped at " +
                                "$written/${if (total > 0) total else "?"} (resumable)",
                            e,
                        )
                    }
                    // -1 is end of stream; the size check after the loop decides whether it was
                    // complete.
                    if (n < 0) break
                    if (n == 0) continue
                    try {
                        out.write(buf, 0, n)
                    } catch (e: IOException) {
                        throw storageError(e)
                    }
                    written += n
                    // E.g. total 5000 and a chunk brings written to 5120; this throws
                    // CORRUPT_DOWNLOAD and the partial is not deleted here.
                    if (total > 0 && written > total) {
                        throw UpdateException(
                            UpdateErrorCode.CORRUPT_DOWNLOAD,
                            "文件大小不符 Download larger than expected ($written/$total)",
                        )
                    }
                    // Without a known total the file is capped at MAX_UNKNOWN_SIZE_BYTES, 1 GiB.
                    if (total <= 0 && written > MAX_UNKNOWN_SIZE_BYTES) {
                        throw UpdateException(
                            UpdateErrorCode.CORRUPT_DOWNLOAD,
                            "文件过大 Download exceeds ${MAX_UNKNOWN_SIZE_BYTES / 1048576} MiB",
                        )
                    }
                    val now = System.currentTimeMillis()
                    // Throttled: reports after 100 ms or 256 KiB since the last report; with 64
                    // KiB reads that is at most every fourth read by size.
                    if (lastReport < 0 ||
                        now - lastReportAt >= PROGRESS_INTERVAL_MS ||
                        written - lastReport >= PROGRESS_INTERVAL_BYTES
                    ) {
                        onProgress(written, total)
                        lastReport = written
                        lastReportAt = now
                    }
                }
                try {
                    out.flush()
                    // Forces the bytes to disk before the later rename makes the partial the
                    // installed pack.
                    out.fd.sync() // durable before atomic install
                } catch (e: IOException) {
                    throw storageError(e)
                }
            }
        }
        // Re-checked because a read cut short by the cancel's disconnect can end like a normal end
        // of stream.
        if (cancel?.isCancelled == true) throw cancelled()
        // Sends the final count when the last chunk fell inside the throttle window.
        if (lastReport != written) onProgress(written, total)
        // A short body, e.g. 4000/5000, is a resumable NETWORK error and the partial is kept.
        if (total > 0 && written != total) {
            throw UpdateException(
                UpdateErrorCode.NETWORK,
                "下载不完整，可重试继续 Incomplete download ($written/$total, resumable)",
            )
        }
    }

    /**
     * Verification gate: SHA-256 (asset digest, else the `.sha256` sidecar), then open
     * the archive + read entries. Atomic install only on success; a mismatch or an
     * unopenable pack is corrupt.
     *
     * A missing checksum does NOT block; it is verified whenever available. Archive
     * open failure is still checked before install.
     */
    private fun verifyAndInstall(
        info: AiPackRemoteInfo,
        part: File,
        dest: File,
        cancel: CancelToken?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        sidecarLookup: Boolean,
    ) {
        // Reached, for example, after a second restart deleted the partial.
        if (!part.isFile) {
            throw UpdateException(UpdateErrorCode.CORRUPT_DOWNLOAD, "下载文件丢失 Download missing")
        }
        // Also covers the path where the loop broke early and nothing was streamed in this call.
        if (info.sizeBytes > 0 && part.length() != info.sizeBytes) {
            throw UpdateException(
                UpdateErrorCode.CORRUPT_DOWNLOAD,
                "文件大小不符 Size mismatch (${part.length()}/${info.sizeBytes})",
            )
        }

        // Checksum source order: the release digest, then the sidecar when lookup is allowed, else
        // none.
        val expected = info.sha256 ?: if (sidecarLookup) {
            fetchSidecar(info.downloadUrl, cancel, connectTimeoutMs, readTimeoutMs)
        } else {
            null
        }
        // The sidecar request is the slowest step before hashing, so a cancel during it stops
        // here.
        if (cancel?.isCancelled == true) throw cancelled()
        if (expected != null) {
            // Hashes the whole file on the caller's thread.
            val actual = sha256(part)
            if (!actual.equals(expected, ignoreCase = true)) {
                // The message shows only the first 12 hex digits of each digest.
                throw UpdateException(
                    UpdateErrorCode.CORRUPT_DOWNLOAD,
                    "校验失败 SHA-256 mismatch (got ${actual.take(12)}…, want ${expected.take(12)}…)",
                )
            }
        }

        // Open the archive and read its first and last entries before installing.
        try {
            // use closes the pack before the move; the IllegalArgumentException thrown inside
            // becomes CORRUPT_DOWNLOAD in the catch below.
            OfflineAiPack.open(part).use { pack ->
                if (pack.entryCount <= 0) throw IllegalArgumentException("离线包为空 Empty pack")
                if (pack.entry(0) == null) throw IllegalArgumentException("离线包数据损坏 Corrupt first block")
                if (pack.entry(pack.entryCount - 1) == null) {
                    throw IllegalArgumentException("离线包数据损坏 Corrupt last block")
                }
            }
        } catch (e: UpdateException) {
            // An UpdateException from inside is passed on with its own code rather than rewrapped
            // as corrupt.
            throw e
        } catch (e: Exception) {
            throw UpdateException(
                UpdateErrorCode.CORRUPT_DOWNLOAD,
                "离线包已损坏 Invalid pack: ${e.message ?: e.javaClass.simpleName}",
                e,
            )
        }

        try {
            // The atomic move replaces any existing pack in one step.
            Files.move(
                part.toPath(), dest.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: Exception) {
            // Fallback when the atomic move fails: the old destination is deleted first because
            // renameTo may not replace an existing file.
            dest.delete()
            if (!part.renameTo(dest)) {
                throw UpdateException(
                    UpdateErrorCode.NETWORK,
                    "无法保存离线包 Cannot save ${dest.name}",
                    e,
                )
            }
        }
    }

    /** Fetch `<asset>.sha256`, returning the lowercase hex digest or null. */
    @Throws(UpdateException::class)
    private fun fetchSidecar(
        url: String,
        cancel: CancelToken?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): String? {
        // Kept outside the try so finally can disconnect it.
        var conn: HttpURLConnection? = null
        try {
            // The sidecar URL is the asset URL plus the SHA256_SUFFIX from the endpoint config.
            conn = openFollowingRedirects(
                url + AiPackEndpointConfig.SHA256_SUFFIX,
                headers = mapOf(
                    "Accept-Encoding" to "identity",
                    "User-Agent" to USER_AGENT,
                ),
                cancel = cancel,
                connectTimeoutMs = connectTimeoutMs,
                readTimeoutMs = readTimeoutMs,
            )
            // Any non-200 status means no checksum, so verification goes on without one.
            if (conn.responseCode != 200) return null
            // The sidecar is capped at 4096 bytes; a larger one throws INVALID_RESPONSE, which the
            // catch turns into null.
            return parseSidecar(conn.inputStream.readLimited(4096, cancel))
        } catch (e: Exception) {
            // Only a cancel escapes; every other failure just skips the checksum.
            if (cancel?.isCancelled == true) throw cancelled()
            return null
        } finally {
            cancel?.detach()
            conn?.disconnect()
        }
    }

    private fun parseContentRange(v: String?): Triple<Long, Long, Long>? {
        val m = CONTENT_RANGE.find(v ?: return null) ?: return null
        return Triple(
            m.groupValues[1].toLong(),
            m.groupValues[2].toLong(),
            m.groupValues[3].toLongOrNull() ?: -1L,
        )
    }

    // ---- shared HTTP / cancel / error helpers ----

    private fun openFollowingRedirects(
        url: String,
        headers: Map<String, String>,
        cancel: CancelToken?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): HttpURLConnection {
        // A malformed URL is INVALID_ARGUMENT, not a network error.
        var currentUrl = try {
            URL(url)
        } catch (e: MalformedURLException) {
            throw UpdateException(UpdateErrorCode.INVALID_ARGUMENT, "地址无效 Invalid URL: $url", e)
        }
        // A bad scheme on the first URL is INVALID_ARGUMENT; on a redirect target it is NETWORK.
        requireHttp(currentUrl, initial = true)
        var redirects = 0
        while (true) {
            if (cancel?.isCancelled == true) throw cancelled()
            // Each hop opens a new connection through the injectable factory.
            val conn = openConnection(currentUrl)
            try {
                // Hooked before connecting, so a cancel disconnects the hop while it connects or
                // reads.
                cancel?.attach { conn.disconnect() }
                conn.requestMethod = "GET"
                // Automatic following is off so each hop's scheme and host are checked here.
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                // Timeouts are at least 1000 ms, e.g. 0 or 200 become 1000; HttpURLConnection
                // treats 0 as no timeout.
                conn.connectTimeout = connectTimeoutMs.coerceAtLeast(MIN_TIMEOUT_MS)
                conn.readTimeout = readTimeoutMs.coerceAtLeast(MIN_TIMEOUT_MS)
                headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }

                // Reading responseCode sends the request.
                val status = conn.responseCode
                // The returned connection still has the cancel hook attached; callers must detach
                // it and disconnect.
                if (status !in REDIRECT_CODES) return conn

                val location = conn.getHeaderField("Location")?.trim()
                if (location.isNullOrEmpty()) {
                    throw UpdateException(
                        UpdateErrorCode.HTTP,
                        "重定向缺少 Location (HTTP $status)",
                        httpStatus = status,
                    )
                }
                // Up to 5 redirects are followed; the sixth Location throws.
                if (++redirects > MAX_REDIRECTS) {
                    throw UpdateException(UpdateErrorCode.NETWORK, "重定向过多 Too many redirects")
                }
                val next = try {
                    URL(currentUrl, location)
                } catch (e: MalformedURLException) {
                    throw UpdateException(
                        UpdateErrorCode.HTTP,
                        "重定向地址无效 Invalid redirect: $location",
                        e,
                        httpStatus = status,
                    )
                }
                requireHttp(next, initial = false)
                // An https to http downgrade is refused even though each URL alone passes
                // requireHttp.
                if (currentUrl.protocol.equals("https", true) &&
                    next.protocol.equals("http", true)
                ) {
                    throw UpdateException(UpdateErrorCode.NETWORK, "不安全的重定向 Insecure redirect (https → http)")
                }
                // The old hop is released before moving on, so only one connection is held at a
                // time.
                cancel?.detach()
                conn.disconnect()
                currentUrl = next
            } catch (t: Throwable) {
                // Any failure, Error included, closes this hop before propagating; a normal return
                // skips this block and keeps the connection open.
                cancel?.detach()
                conn.disconnect()
                throw t
            }
        }
    }

    private fun requireHttp(url: URL, initial: Boolean) {
        // Scheme comparison ignores case, so "HTTPS" passes.
        val proto = url.protocol.lowercase()
        if (proto != "http" && proto != "https") {
            val msg = if (initial) "不支持的协议 Unsupported URL scheme: $proto"
            else "不安全的重定向 Insecure redirect to $proto:"
            throw UpdateException(
                if (initial) UpdateErrorCode.INVALID_ARGUMENT else UpdateErrorCode.NETWORK,
                msg,
            )
        }
        if (url.host.isNullOrEmpty()) {
            throw UpdateException(UpdateErrorCode.INVALID_ARGUMENT, "地址缺少主机名 URL has no host: $url")
        }
    }

    private fun httpError(conn: HttpURLConnection, status: Int, what: String): UpdateException {
        // Up to ERROR_BODY_MAX of the error body is read for context; a read failure yields an
        // empty snippet.
        val snippet = runCatching {
            conn.errorStream?.use { it.readLimited(ERROR_BODY_MAX, null, truncate = true) }.orEmpty()
        }.getOrDefault("")
        val msg = when {
            status == 429 -> "GitHub API 限流 rate limited (HTTP $status)"
            // A 403 counts as rate limiting only when the remaining-quota header is "0" or the
            // body mentions a rate limit.
            status == 403 &&
                (conn.getHeaderField("X-RateLimit-Remaining")?.trim() == "0" ||
                    snippet.contains("rate limit", ignoreCase = true)) ->
                "GitHub API 限流 rate limited (HTTP $status)"
            status == 404 -> "没有找到离线解读包 Pack not found (HTTP 404)"
            else -> "$what HTTP $status" + snippet.trim().take(160).let { if (it.isEmpty()) "" else ": $it" }
        }
        // Every status handled here is reported as HTTP, with the status kept.
        return UpdateException(UpdateErrorCode.HTTP, msg, httpStatus = status)
    }

    private fun mapError(
        e: Exception,
        cancel: CancelToken?,
        url: String,
        timeoutMs: Int,
    ): UpdateException {
        // Cancellation is checked first, so an IOException caused by the cancel's disconnect reads
        // as CANCELLED.
        if (cancel?.isCancelled == true) {
            if (e is UpdateException && e.code == UpdateErrorCode.CANCELLED) return e
            return UpdateException(UpdateErrorCode.CANCELLED, "已取消 Cancelled", e)
        }
        // An existing UpdateException keeps its code and message.
        if (e is UpdateException) return e
        // The host only adds context to the message; an unparseable URL adds nothing.
        val host = try {
            URL(url).host
        } catch (_: Throwable) {
            ""
        }
        val ctx = if (host.isNotEmpty()) " ($host)" else ""
        // SocketTimeoutException is matched before IOException because it is a subclass of it.
        return when (e) {
            is SocketTimeoutException -> UpdateException(
                UpdateErrorCode.TIMEOUT, "连接超时 Timed out after $timeoutMs ms$ctx", e,
            )
            is UnknownHostException -> UpdateException(
                UpdateErrorCode.NETWORK, "无法连接网络 / 解析服务器 Unknown host$ctx", e,
            )
            is IOException -> UpdateException(
                UpdateErrorCode.NETWORK, "网络错误 Network error$ctx: ${e.message ?: e.javaClass.simpleName}", e,
            )
            else -> UpdateException(
                UpdateErrorCode.NETWORK, "${e.javaClass.simpleName}: ${e.message}$ctx", e,
            )
        }
    }

    private fun cancelled() = UpdateException(UpdateErrorCode.CANCELLED, "已取消 Cancelled")

    private fun storageError(e: IOException): UpdateException = UpdateException(
        UpdateErrorCode.NETWORK,
        "存储空间不足/无法写入 Cannot write file: ${e.message ?: e.javaClass.simpleName}",
        e,
    )

    // The limit is checked after each chunk, so a truncated read can return up to READ_CHUNK bytes
    // past it, e.g. at most 16384 bytes for a 4096 limit.
    private fun InputStream.readLimited(
        limit: Int,
        cancel: CancelToken?,
        truncate: Boolean = false,
    ): String = use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(READ_CHUNK)
        while (true) {
            if (cancel?.isCancelled == true) throw cancelled()
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // Without truncate, a body over the limit fails with INVALID_RESPONSE.
            if (out.size() > limit) {
                if (truncate) break
                throw UpdateException(UpdateErrorCode.INVALID_RESPONSE, "响应过大 Response too large")
            }
        }
        // Decoded as UTF-8; a multi-byte character cut by truncation decodes to a replacement
        // character.
        out.toString(Charsets.UTF_8.name())
    }

    companion object {
        /**
         * Buffer size for streaming the download and for hashing.
         */
        const val BUFFER = 64 * 1024
        const val PART_SUFFIX = ".part"
        const val MAX_JSON_BYTES = 2 * 1024 * 1024
        const val MAX_REDIRECTS = 5
        /** Identifies this client to the pack host. */
        private const val USER_AGENT = "syvotia-android-aipack"

        /** Hard cap for a download whose size/Content-Length is missing. */
        const val MAX_UNKNOWN_SIZE_BYTES = 1024L * 1024 * 1024

        private const val READ_CHUNK = 16 * 1024
        private const val ERROR_BODY_MAX = 4096
        private const val MIN_TIMEOUT_MS = 1_000
        private const val PROGRESS_INTERVAL_BYTES = 256 * 1024L
        private const val PROGRESS_INTERVAL_MS = 100L
        /**
         * Statuses openFollowingRedirects follows by hand; 304 is not among them.
         */
        val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        private val CONTENT_RANGE =
            Regex("""bytes\s+(\d+)-(\d+)/(\d+|\*)""", RegexOption.IGNORE_CASE)

        /**
         * Parse a GitHub release payload into the metadata of [assetName], or null
         * when no matching asset is present. Malformed outer JSON is a hard
         * [UpdateErrorCode.INVALID_RESPONSE].
         */
        fun parseRelease(text: String, assetName: String): AiPackRemoteInfo? {
            // Both unparseable text and valid JSON that is not an object (e.g. an array) fail as
            // INVALID_RESPONSE.
            val root = runCatching { aiJson.parseToJsonElement(text) as? JsonObject }
                .getOrNull()
                ?: throw UpdateException(UpdateErrorCode.INVALID_RESPONSE, "离线包发布信息不是有效的 JSON Invalid release JSON")
            // The release tag falls back to the configured TAG when absent or not a string.
            val tag = (root["tag_name"] as? JsonPrimitive)?.contentOrNull
                ?: AiPackEndpointConfig.TAG
            // No assets array means no pack, and the caller reports the asset as absent.
            val assets = root["assets"] as? JsonArray ?: return null
            // The name must match exactly, case included; the first match wins.
            val asset = assets.filterIsInstance<JsonObject>()
                .firstOrNull { ((it["name"] as? JsonPrimitive)?.contentOrNull) == assetName }
                ?: return null

            val url = (asset["browser_download_url"] as? JsonPrimitive)?.contentOrNull ?: return null
            // The asset's updated_at is preferred, then the release's published_at.
            val updatedAt = (asset["updated_at"] as? JsonPrimitive)?.contentOrNull
                ?: (root["published_at"] as? JsonPrimitive)?.contentOrNull
            val digest = (asset["digest"] as? JsonPrimitive)?.contentOrNull
            // E.g. "SHA256:ABCD…" becomes the 64-hex lowercase digest; another algorithm or a
            // malformed value gives null and leads to the sidecar lookup.
            val sha256 = digest
                ?.trim()?.lowercase()
                ?.takeIf { it.startsWith("sha256:") }
                ?.removePrefix("sha256:")
                ?.takeIf { it.matches(SHA256_HEX) }
            // -1 when absent or not an integer, which turns off the size checks.
            val size = (asset["size"] as? JsonPrimitive)?.longOrNull ?: -1L

            return AiPackRemoteInfo(
                tag = tag,
                assetName = assetName,
                downloadUrl = url,
                sizeBytes = size,
                sha256 = sha256,
                updatedAt = updatedAt,
            )
        }

        /** `<sha256>` or `<sha256>  <filename>` first-token, lowercase, or null. */
        fun parseSidecar(text: String): String? =
            text.trim().split(Regex("\\s+")).firstOrNull()
                ?.takeIf { it.matches(SHA256_HEX) }?.lowercase()

        /** Streaming SHA-256 of [file], lowercase hex. */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256(file: File): String {
            // Reads the file in BUFFER-sized chunks so memory use does not grow with file size.
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buf = ByteArray(BUFFER)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters.
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Accepts either case; callers lowercase before comparing or storing.
         */
        private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")
    }
}
