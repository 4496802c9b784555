package com.syvotia.core.update

import com.syvotia.core.ai.CancelToken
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
import java.net.UnknownServiceException
import java.util.zip.ZipFile

/**
 * Reusable application-update and APK-download logic for Android
 * `HttpURLConnection`.
 *
 * HTTPS-enforced redirects, cooperative [CancelToken] that aborts
 * in-flight connections, strict timeout/oversize guards, and typed
 * [UpdateException]s. A single instance is safe to share; every call
 * operates on its own connection.
 *
 * [openConnection] opens the connection for a URL; by default it uses
 * the `URL`'s own `openConnection`.
 */
class AppUpdater(
    private val openConnection: (URL) -> HttpURLConnection = {
        it.openConnection() as HttpURLConnection
    },
) {

    /**
     * Check the latest published release and report whether it is newer
     * than [currentVersion].
     *
     * Fetches metadata only (the APK itself is downloaded separately).
     * Throws [UpdateException]; cancelled mid-flight throws CANCELLED.
     */
    fun checkLatestRelease(
        currentVersion: String,
        endpoint: UpdateEndpointConfig = UpdateEndpointConfig(),
        cancel: CancelToken? = null,
        timeoutMs: Int = 15_000,
    ): UpdateCheckResult {
        endpoint.validationError()?.let {
            throw UpdateException(UpdateErrorCode.INVALID_ARGUMENT, it)
        }
        val apiUrl = endpoint.apiUrl()
        val headers = mapOf(
            "Accept" to "application/vnd.github+json",
            "X-GitHub-Api-Version" to "2022-11-28",
            "User-Agent" to userAgent(currentVersion),
        )
        var conn: HttpURLConnection? = null
        return try {
            conn = openFollowingRedirects(apiUrl, headers, cancel, timeoutMs, timeoutMs)
            val status = conn.responseCode
            if (status !in 200..299) throw httpError(conn, status, "检查更新失败")

            val json = readLimited(conn.inputStream, MAX_JSON_BYTES, cancel)
            if (cancel?.isCancelled == true) throw cancelled()

            var release = ReleaseJson.parse(json)
            // Route the APK download URL through the configured endpoint.
            release.apkAsset?.let { asset ->
                release = release.copy(
                    apkAsset = asset.copy(
                        downloadUrl = endpoint.downloadUrl(asset.downloadUrl),
                    ),
                )
            }
            UpdateCheckResult(
                currentVersion,
                release,
                SemanticVersion.isNewerVersion(
                    currentVersion,
                    release.tagName,
                ),
            )
        } catch (e: Exception) {
            throw mapError(e, cancel, hostOf(apiUrl), timeoutMs)
        } finally {
            cancel?.detach()
            conn?.disconnect()
        }
    }

    /**
     * Download an APK to a file.
     *
     * Writes to a `.tmp` sibling first and renames on success, so a
     * partial download never masquerades as a complete APK.
     *
     * Download integrity:
     * 1. **Transport completeness** — bytes actually written must equal
     *    the server's declared content-length (or, when none is declared,
     *    `expectedSize`) and `expectedSize` when it is known. A stream
     *    closed early with a clean EOF can never pass.
     * 2. **Structural validity** — the file must have APK magic bytes
     *    (`PK\x03\x04`) and a readable ZIP central directory containing
     *    `AndroidManifest.xml`.
     *
     * There is no fixed overall download timeout. Only the connect
     * timeout and the socket read-stall timeout apply: a slow download
     * completes as long as bytes keep flowing.
     *
     * The request asks for `Accept-Encoding: identity`.
     *
     * @param url redirects may only stay on `http`/`https`; a `https` →
     *   `http` downgrade redirect is rejected.
     *
     * @param connectTimeoutMs TCP connect timeout.
     * @param readTimeoutMs socket read timeout (stall detection).
     * @param expectedSize the release asset's recorded size; 0 or negative
     *   when unknown (without any known size the download is capped at
     *   [MAX_UNKNOWN_SIZE_BYTES]).
     * @param onProgress called with (bytesDownloaded, totalBytes) once 100 ms
     *   or 256 KiB have passed since the previous call, and once at the
     *   end; totalBytes <= 0 when unknown.
     */
    fun downloadApk(
        url: String,
        destFile: File,
        cancelToken: CancelToken? = null,
        connectTimeoutMs: Int = 20_000,
        readTimeoutMs: Int = 60_000,
        expectedSize: Long = -1,
        onProgress: (bytesDownloaded: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): File {
        destFile.parentFile?.mkdirs()
        val tmp = File(destFile.path + ".tmp")
        tmp.delete()

        val headers = mapOf(
            "Accept" to "application/octet-stream",
            "Accept-Encoding" to "identity",
            "User-Agent" to userAgent(),
        )

        var conn: HttpURLConnection? = null
        return try {
            conn = openFollowingRedirects(url, headers, cancelToken, connectTimeoutMs, readTimeoutMs)
            val status = conn.responseCode
            if (status != HttpURLConnection.HTTP_OK) throw httpError(conn, status, "下载失败")

            // A web error page masquerading as the APK.
            val contentType = conn.contentType.orEmpty()
            if (contentType.trim().startsWith("text/html", ignoreCase = true)) {
                throw UpdateException(
                    UpdateErrorCode.CORRUPT_DOWNLOAD,
                    "服务器返回了网页而不是 APK Server returned a web page, not an APK",
                )
            }

            // Fall back to the asset's recorded size when the response
            // doesn't declare one.
            val declared = conn.contentLengthLong.takeIf { it > 0 } ?: expectedSize
            val written = streamToFile(
                conn.inputStream, tmp, declared, cancelToken, onProgress,
            )
            verifyDownload(tmp, written, declared, expectedSize)

            destFile.delete()
            if (!tmp.renameTo(destFile)) {
                throw UpdateException(
                    UpdateErrorCode.NETWORK,
                    "无法保存文件 Cannot save ${destFile.name}",
                )
            }
            destFile
        } catch (e: Exception) {
            throw mapError(e, cancelToken, hostOf(url), readTimeoutMs)
        } finally {
            cancelToken?.detach()
            conn?.disconnect()
            tmp.delete()
        }
    }

    // ---- internals ----

    /**
     * Copy [input] into [tmp], enforcing the declared [total] (or the
     * unknown-size cap) and reporting throttled progress. Returns the
     * number of bytes written.
     */
    private fun streamToFile(
        input: InputStream,
        tmp: File,
        total: Long,
        cancel: CancelToken?,
        onProgress: (Long, Long) -> Unit,
    ): Long {
        var written = 0L
        var reported = false
        var lastReportBytes = 0L
        input.use { stream ->
            val file = try {
                FileOutputStream(tmp)
            } catch (e: IOException) {
                throw storageError(e)
            }
            file.use { out ->
                val buf = ByteArray(BUFFER)
                var lastReportMs = 0L
                while (true) {
                    if (cancel?.isCancelled == true) throw cancelled()
                    val n = try {
                        stream.read(buf)
                    } catch (e: SocketTimeoutException) {
                        // Stalls are reported as timeouts by mapError.
                        throw e
                    } catch (e: IOException) {
                        if (cancel?.isCancelled == true) throw cancelled()
                        throw UpdateException(
                            UpdateErrorCode.CORRUPT_DOWNLOAD,
                            "下载不完整 Download interrupted ($written/${if (total > 0) total else "?"}): " +
                                (e.message ?: e.javaClass.simpleName),
                            e,
                        )
                    }
                    if (n < 0) break
                    if (n == 0) continue
                    try {
                        out.write(buf, 0, n)
                    } catch (e: IOException) {
                        throw storageError(e)
                    }
                    written += n
                    if (total > 0 && written > total) {
                        throw UpdateException(
                            UpdateErrorCode.CORRUPT_DOWNLOAD,
                            "文件大小不符 Download larger than expected ($written/$total)",
                        )
                    }
                    if (total <= 0 && written > MAX_UNKNOWN_SIZE_BYTES) {
                        throw UpdateException(
                            UpdateErrorCode.CORRUPT_DOWNLOAD,
                            "文件过大 Download exceeds 512 MiB",
                        )
                    }
                    val now = System.currentTimeMillis()
                    if (reported &&
                        now - lastReportMs < PROGRESS_INTERVAL_MS &&
                        written - lastReportBytes < PROGRESS_INTERVAL_BYTES
                    ) {
                        continue
                    }
                    onProgress(written, total)
                    lastReportMs = now
                    lastReportBytes = written
                    reported = true
                }
                try {
                    out.flush()
                    out.fd.sync()
                } catch (e: IOException) {
                    throw storageError(e)
                }
            }
        }
        if (cancel?.isCancelled == true) throw cancelled()
        if (lastReportBytes != written || !reported) onProgress(written, total)
        return written
    }

    /** Check size and APK structure of the downloaded temp file. */
    private fun verifyDownload(tmp: File, written: Long, total: Long, expectedSize: Long) {
        if (total > 0 && written != total) {
            throw UpdateException(
                UpdateErrorCode.CORRUPT_DOWNLOAD,
                "下载不完整 Incomplete download ($written/$total)",
            )
        }
        if (expectedSize > 0 && written != expectedSize) {
            throw UpdateException(
                UpdateErrorCode.CORRUPT_DOWNLOAD,
                "文件大小不符 Size mismatch ($written/$expectedSize)",
            )
        }
        val magic = ByteArray(4)
        val n = if (written >= 4) FileInputStream(tmp).use { readFully(it, magic) } else 0
        if (n < 4 || !magic.contentEquals(APK_MAGIC)) {
            throw UpdateException(
                UpdateErrorCode.CORRUPT_DOWNLOAD,
                "不是有效的 APK 文件 Not a valid APK file",
            )
        }
        val hasManifest = try {
            ZipFile(tmp).use { it.getEntry("AndroidManifest.xml") != null }
        } catch (e: Exception) {
            throw UpdateException(
                UpdateErrorCode.CORRUPT_DOWNLOAD,
                "下载不完整或已损坏 Download incomplete or corrupt",
                e,
            )
        }
        if (!hasManifest) {
            throw UpdateException(
                UpdateErrorCode.CORRUPT_DOWNLOAD,
                "不是有效的 APK 文件（缺少 AndroidManifest.xml） Not an APK",
            )
        }
    }

    /**
     * Open a GET connection to [url], manually following up to
     * [MAX_REDIRECTS] redirects. The redirect target must stay on
     * `http`/`https` and not downgrade https → http.
     */
    private fun openFollowingRedirects(
        url: String,
        headers: Map<String, String>,
        cancel: CancelToken?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): HttpURLConnection {
        var current: URL = try {
            URL(url)
        } catch (e: MalformedURLException) {
            throw UpdateException(
                UpdateErrorCode.INVALID_ARGUMENT,
                "地址无效 Invalid URL: $url",
                e,
            )
        }
        requireHttp(current, initial = true)

        var hops = 0
        while (true) {
            if (cancel?.isCancelled == true) throw cancelled()

            val candidate = openConnection(current)
            var committed = false
            try {
                // Cancellation disconnects the in-flight connection; the
                // resulting IOException is reported as CANCELLED by mapError.
                cancel?.attach { candidate.disconnect() }

                candidate.requestMethod = "GET"
                // Redirects are followed by the loop below so every hop is checked.
                candidate.instanceFollowRedirects = false
                candidate.useCaches = false
                candidate.connectTimeout = connectTimeoutMs.coerceAtLeast(1000)
                candidate.readTimeout = readTimeoutMs.coerceAtLeast(1000)
                for ((key, value) in headers) candidate.setRequestProperty(key, value)

                val status = candidate.responseCode
                if (status !in REDIRECT_CODES) {
                    committed = true
                    return candidate
                }

                val location = candidate.getHeaderField("Location")?.trim().orEmpty()
                if (location.isEmpty()) {
                    throw UpdateException(
                        UpdateErrorCode.HTTP,
                        "重定向缺少 Location Redirect without Location (HTTP $status)",
                        httpStatus = status,
                    )
                }

                if (hops++ >= MAX_REDIRECTS) {
                    throw UpdateException(
                        UpdateErrorCode.NETWORK,
                        "重定向过多 Too many redirects",
                    )
                }

                val target: URL = try {
                    URL(current, location)
                } catch (e: MalformedURLException) {
                    throw UpdateException(
                        UpdateErrorCode.HTTP,
                        "重定向地址无效 Invalid redirect: $location",
                        e,
                        httpStatus = status,
                    )
                }
                requireHttp(target, initial = false)

                if (current.protocol.equals("https", ignoreCase = true) &&
                    target.protocol.equals("http", ignoreCase = true)
                ) {
                    throw UpdateException(
                        UpdateErrorCode.NETWORK,
                        "不安全的重定向 Insecure redirect (https → http)",
                    )
                }

                current = target
            } finally {
                // Rejected redirects and connect failures close the socket;
                // only the accepted connection stays open for streaming.
                if (!committed) {
                    cancel?.detach()
                    candidate.disconnect()
                }
            }
        }
    }

    /** Build an HTTP error, with rate-limit detection and a snippet of the error body. */
    private fun httpError(conn: HttpURLConnection, status: Int, what: String): UpdateException {
        val preview = runCatching { conn.errorStream?.use { readPrefix(it, 4096) } }
            .getOrNull().orEmpty()
        val rateLimited = status == 429 ||
            (status == 403 &&
                (conn.getHeaderField("X-RateLimit-Remaining")?.trim() == "0" ||
                    preview.contains("rate limit", ignoreCase = true)))

        val message = when {
            rateLimited ->
                "GitHub API 限流 rate limited，请稍后再试或设置代理地址 (HTTP $status)"
            status == HttpURLConnection.HTTP_NOT_FOUND ->
                "没有找到发布版本 No release found (HTTP 404)"
            else -> {
                val snippet = preview.trim().take(160)
                "$what HTTP $status${snippet.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ""}"
            }
        }
        return UpdateException(UpdateErrorCode.HTTP, message, httpStatus = status)
    }

    /**
     * Map any failure to an [UpdateException]. An exception arriving
     * while [cancel] is set is reported as CANCELLED — whether it was
     * mid-connect (socket closed), blocked in a read, or mid-write.
     */
    private fun mapError(
        e: Exception,
        cancel: CancelToken?,
        host: String,
        timeoutMs: Int,
    ): UpdateException {
        if (cancel?.isCancelled == true) {
            return if (e is UpdateException && e.code == UpdateErrorCode.CANCELLED) {
                e
            } else {
                UpdateException(UpdateErrorCode.CANCELLED, "已取消 Cancelled", e)
            }
        }
        if (e is UpdateException) return e
        val suffix = if (host.isNotEmpty()) " ($host)" else ""
        return when (e) {
            is SocketTimeoutException ->
                UpdateException(
                    UpdateErrorCode.TIMEOUT,
                    "连接超时 Timed out after $timeoutMs ms$suffix",
                    e,
                )
            is UnknownServiceException ->
                UpdateException(
                    UpdateErrorCode.NETWORK,
                    "系统禁止明文 http：请使用 https 地址$suffix",
                    e,
                )
            is UnknownHostException ->
                UpdateException(
                    UpdateErrorCode.NETWORK,
                    "无法解析服务器地址 Unknown host$suffix",
                    e,
                )
            is IOException ->
                UpdateException(
                    UpdateErrorCode.NETWORK,
                    "网络错误 Network error$suffix: ${e.message ?: e.javaClass.simpleName}",
                    e,
                )
            is IllegalArgumentException ->
                UpdateException(
                    UpdateErrorCode.INVALID_ARGUMENT,
                    "参数无效 Invalid argument$suffix: ${e.message}",
                    e,
                )
            else -> UpdateException(
                UpdateErrorCode.NETWORK,
                "${e.javaClass.simpleName}: ${e.message}$suffix",
                e,
            )
        }
    }

    private fun cancelled() = UpdateException(UpdateErrorCode.CANCELLED, "已取消 Cancelled")

    private fun storageError(e: IOException) = UpdateException(
        UpdateErrorCode.NETWORK,
        "存储空间不足/无法写入 Cannot write file: ${e.message ?: e.javaClass.simpleName}",
        e,
    )

    private fun requireHttp(url: URL, initial: Boolean) {
        val protocol = url.protocol.lowercase()
        if (protocol != "http" && protocol != "https") {
            throw UpdateException(
                if (initial) UpdateErrorCode.INVALID_ARGUMENT else UpdateErrorCode.NETWORK,
                if (initial) "不支持的协议 Unsupported URL scheme: $protocol"
                else "不安全的重定向 Insecure redirect to $protocol:",
            )
        }
        if (url.host.isNullOrEmpty()) {
            throw UpdateException(
                UpdateErrorCode.INVALID_ARGUMENT,
                "地址缺少主机名 URL has no host: $url",
            )
        }
    }

    private fun userAgent(version: String? = null) =
        "syvotia-android" + (version?.let { "/$it" } ?: "")

    private fun hostOf(url: String): String =
        runCatching { URL(url).host }.getOrDefault("")

    private fun readLimited(input: InputStream, max: Int, cancel: CancelToken?): String =
        input.use { stream ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            while (true) {
                if (cancel?.isCancelled == true) throw cancelled()
                val n = stream.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                if (out.size() > max) {
                    throw UpdateException(
                        UpdateErrorCode.INVALID_RESPONSE,
                        "更新信息过大 Response too large",
                    )
                }
            }
            out.toString(Charsets.UTF_8.name())
        }

    private fun readPrefix(input: InputStream, max: Int): String {
        val buf = ByteArray(max)
        var n = 0
        while (n < buf.size) {
            val r = input.read(buf, n, buf.size - n)
            if (r < 0) break
            n += r
        }
        return String(buf, 0, n, Charsets.UTF_8)
    }

    private fun readFully(input: InputStream, buf: ByteArray): Int {
        var n = 0
        while (n < buf.size) {
            val r = input.read(buf, n, buf.size - n)
            if (r < 0) break
            n += r
        }
        return n
    }

    companion object {
        /** Cap on the release JSON response, in bytes. */
        const val MAX_JSON_BYTES = 2 * 1024 * 1024

        /** Cap on an APK download with unknown content-length, in bytes. */
        const val MAX_UNKNOWN_SIZE_BYTES = 512L * 1024 * 1024

        const val BUFFER = 64 * 1024
        private const val PROGRESS_INTERVAL_MS = 100L
        private const val PROGRESS_INTERVAL_BYTES = 256L * 1024

        const val MAX_REDIRECTS = 5

        val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

        /** ZIP local-file header magic, which every APK starts with. */
        val APK_MAGIC = byteArrayOf(0x50, 0x4b, 0x03, 0x04)
    }
}
