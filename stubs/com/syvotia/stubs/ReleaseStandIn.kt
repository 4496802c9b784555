/*
 * Stands in for the GitHub Releases API (`/repos/{owner}/{repo}/releases/tags/{tag}` and
 * `/releases/latest`) and its asset downloads (`/{owner}/{repo}/releases/download/{tag}/{name}`,
 * ranged, plus a `{name}.sha256` sidecar), which serve the app update and the offline AI pack:
 * a small HTTP server on 127.0.0.1 serving the files handed to [ReleaseStandIn.publish]. It also
 * answers as the update-URL proxy does: a path holding a whole URL (`/https://api.github.com/…`)
 * is served as that URL.
 */
package com.syvotia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ReleaseStandIn(port: Int = 0) : Closeable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    private class Release(val tag: String, val files: List<File>, val publishedAt: Instant)

    /** "owner/repo" → releases, newest last. */
    private val releases = ConcurrentHashMap<String, MutableList<Release>>()

    /** "METHOD path [Range]" of every request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** When set, the release API answers this HTTP status (e.g. 500) instead of the release. */
    @Volatile var releaseStatus: Int? = null

    /** API requests left before it answers 403 with `X-RateLimit-Remaining: 0`, as GitHub does; null = unlimited. */
    @Volatile var rateLimitRemaining: Int? = null

    /** Direct base, and the update-URL proxy prefix the app's settings take. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            try {
                requests += "${ex.requestMethod} ${ex.requestURI.rawPath} ${ex.requestHeaders.getFirst("Range").orEmpty()}".trim()
                serve(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    /** Publishes [files] as the assets of release [tag] of [ownerRepo]; the last one published is `latest`. */
    fun publish(ownerRepo: String, tag: String, files: List<File>) {
        val list = releases.getOrPut(ownerRepo) { CopyOnWriteArrayList() }
        list.removeAll { it.tag == tag }
        list += Release(tag, files, Instant.now().truncatedTo(ChronoUnit.SECONDS))
    }

    override fun close() = server.stop(0)

    private val API = Regex("""^/repos/([^/]+/[^/]+)/releases/(?:tags/([^/]+)|(latest))$""")
    private val DOWNLOAD = Regex("""^/([^/]+/[^/]+)/releases/download/([^/]+)/([^/]+)$""")

    private fun serve(ex: HttpExchange) {
        var path = ex.requestURI.rawPath
        // Proxy form: the rest of the path is a whole URL, served as its own path; asset links
        // then name the upstream host, which the client routes through the same prefix again.
        val upstream = Regex("""^/(https?://[^/]+)(/.*)$""").find(path)
        if (upstream != null) path = upstream.groupValues[2]
        if (ex.requestMethod != "GET") return send(ex, 405, "text/plain", "method not allowed".toByteArray())
        API.find(path)?.let { m ->
            rateLimitRemaining?.let { left ->
                ex.responseHeaders.set("X-RateLimit-Remaining", "${(left - 1).coerceAtLeast(0)}")
                if (left <= 0) return sendJson(ex, buildJsonObject { put("message", "Forbidden") }, 403)
                rateLimitRemaining = left - 1
            }
            releaseStatus?.let { return sendJson(ex, buildJsonObject { put("message", "Server Error") }, it) }
            val list = releases[m.groupValues[1]].orEmpty()
            val release = (if (m.groupValues[3] == "latest") list.lastOrNull() else list.firstOrNull { it.tag == m.groupValues[2] })
                ?: return notFound(ex)
            val downloadBase = if (upstream != null) "https://github.com/" else baseUrl
            return sendJson(ex, releaseJson(m.groupValues[1], release, downloadBase))
        }
        DOWNLOAD.find(path)?.let { m ->
            val release = releases[m.groupValues[1]]?.firstOrNull { it.tag == m.groupValues[2] } ?: return notFound(ex)
            val name = m.groupValues[3]
            release.files.firstOrNull { it.name == name }?.let { return asset(ex, it) }
            val hashed = release.files.firstOrNull { it.name + ".sha256" == name } ?: return notFound(ex)
            return send(ex, 200, "text/plain", "${sha256(hashed)}  ${hashed.name}\n".toByteArray())
        }
        notFound(ex)
    }

    private fun releaseJson(ownerRepo: String, release: Release, downloadBase: String): JsonElement = buildJsonObject {
        put("tag_name", release.tag)
        put("name", release.tag)
        put("draft", false)
        put("prerelease", false)
        put("published_at", release.publishedAt.toString())
        put("html_url", "https://github.com/$ownerRepo/releases/tag/${release.tag}")
        putJsonArray("assets") {
            for (f in release.files) addJsonObject {
                put("name", f.name)
                put("size", f.length())
                put("content_type", "application/octet-stream")
                put("digest", "sha256:" + sha256(f))
                put("updated_at", Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString())
                put("browser_download_url", "$downloadBase$ownerRepo/releases/download/${release.tag}/${f.name}")
            }
        }
    }

    /** `Range: bytes=N-` or `bytes=N-M` → 206 with Content-Range, past the end → 416; else 200. */
    private fun asset(ex: HttpExchange, file: File) {
        val size = file.length()
        val range = Regex("""^bytes=(\d+)-(\d*)$""").find(ex.requestHeaders.getFirst("Range")?.trim().orEmpty())
        if (range == null) return send(ex, 200, "application/octet-stream", file.readBytes())
        val start = range.groupValues[1].toLong()
        if (start >= size) {
            ex.responseHeaders.set("Content-Range", "bytes */$size")
            return send(ex, 416, "text/plain", ByteArray(0))
        }
        val end = (range.groupValues[2].toLongOrNull() ?: (size - 1)).coerceAtMost(size - 1)
        val bytes = ByteArray((end - start + 1).toInt())
        RandomAccessFile(file, "r").use { it.seek(start); it.readFully(bytes) }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        send(ex, 206, "application/octet-stream", bytes)
    }

    private fun notFound(ex: HttpExchange) =
        sendJson(ex, buildJsonObject { put("message", "Not Found") }, 404)

    private fun sendJson(ex: HttpExchange, body: JsonElement, status: Int = 200) =
        send(ex, status, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun sha256(f: File): String =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
