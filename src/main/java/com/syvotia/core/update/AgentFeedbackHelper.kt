/*
 * Turns free-text feedback, plus optional device and scene context, into a mail subject, a
 * plain-text body and a mailto URI for a recipient address. Raw input passes through normalizers
 * that remove invisible paste characters, collapse whitespace and cut long text with an ellipsis.
 * Builders then assemble the subject line and a body that ends with a metadata block. prepareMail
 * checks the recipient first, builds the subject and body separately from the same raw arguments,
 * and encodes them into the URI. The object holds no mutable state, and a bad recipient surfaces
 * as IllegalArgumentException carrying a user-readable message.
 */
package com.syvotia.core.update

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object AgentFeedbackHelper {

    /** SharedPreferences：syvotia 反馈邮箱 */
    const val PREFS_NAME = "syvotia_agent_feedback"

    /** SharedPreferences key：Agent 反馈收件邮箱 */
    const val PREF_KEY_EMAIL = "agent_feedback_email"

    const val PLACEHOLDER_EMAIL = "agent@example.com"
    const val APP_ALIAS = "syvotia"
    /**
     * Fallback used by normalizeVersion when the given version is blank or exactly 0.0.0.
     */
    const val DEFAULT_APP_VERSION = "1.4.15"
    const val DEFAULT_SUMMARY = "App Feedback"
    /**
     * The ellipsis counts toward this cap, so a longer summary becomes 71 characters plus the
     * ellipsis.
     */
    const val MAX_SUMMARY_CHARS = 72
    const val MAX_TITLE_CHARS = 120
    const val MAX_ATTACHMENT_NAME_CHARS = 120

    /** 粘贴内容常见隐形字符（零宽、BOM、NBSP） */
    private val INVISIBLE_PASTE_CHARS = Regex("[\\u200B-\\u200F\\uFEFF\\u00A0]")
    private val WHITESPACE_RUN = Regex("\\s+")
    /**
     * Lists the characters allowed in an unquoted local part; dots are allowed here, but
     * validateEmail checks where they sit separately.
     */
    private val LOCAL_PART_CHARS = Regex("^[A-Za-z0-9.!#\$%&'*+/=?^_`{|}~-]+$")
    private val DOMAIN_LABEL_CHARS = Regex("^[A-Za-z0-9-]+$")
    private val ALL_DIGITS = Regex("^\\d+$")

    fun normalizeEmail(raw: String): String =
        raw.replace(INVISIBLE_PASTE_CHARS, "").trim()

    /**
     * 校验收件邮箱格式；返回 null 表示有效，否则为用户可读错误说明。
     * @param raw 原始输入（会先剥离隐形字符与首尾空白）
     */
    fun validateEmail(raw: String): String? {
        val email = normalizeEmail(raw)
        if (email.isEmpty()) return "请先填写 Agent 反馈邮箱 Please configure Agent feedback email"
        if (email.length > 254) return "邮箱格式无效 Invalid email address"
        // Rejects whitespace, control characters and DEL anywhere inside the address, including
        // tabs that trim would not reach.
        if (email.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7F }) {
            return "邮箱格式无效 Invalid email address"
        }

        val at = email.indexOf('@')
        if (at <= 0 || at != email.lastIndexOf('@') || at == email.length - 1) {
            return "邮箱格式无效 Invalid email address"
        }

        val local = email.substring(0, at)
        val domain = email.substring(at + 1)

        // local-part（dot-atom 常见形式）
        if (local.length > 64 ||
            local.startsWith('.') ||
            local.endsWith('.') ||
            local.contains("..") ||
            !local.matches(LOCAL_PART_CHARS)
        ) {
            return "邮箱格式无效 Invalid email address"
        }

        // domain：多段、每段 1–63、不能首尾连字符、TLD 至少 2 位且非纯数字
        if (domain.length > 253 ||
            domain.startsWith('.') ||
            domain.endsWith('.') ||
            domain.contains("..")
        ) {
            return "邮箱格式无效 Invalid email address"
        }
        val labels = domain.split('.')
        // A single-label domain such as "localhost" is rejected, because at least one dot is
        // required.
        if (labels.size < 2) return "邮箱格式无效 Invalid email address"
        for (label in labels) {
            if (label.isEmpty() || label.length > 63) {
                return "邮箱格式无效 Invalid email address"
            }
            if (label.startsWith('-') || label.endsWith('-')) {
                return "邮箱格式无效 Invalid email address"
            }
            if (!label.matches(DOMAIN_LABEL_CHARS)) {
                return "邮箱格式无效 Invalid email address"
            }
        }
        val tld = labels.last()
        if (tld.length < 2 || tld.matches(ALL_DIGITS)) {
            return "邮箱格式无效 Invalid email address"
        }

        return null
    }

    /** 邮箱是否通过 [validateEmail] 校验 */
    fun isValidEmail(raw: String): Boolean = validateEmail(raw) == null

    /**
     * Strips a leading v or V, so " v2.0 " becomes "2.0".
     */
    fun normalizeVersion(version: String): String =
        version
            .trim()
            .removePrefix("v")
            .removePrefix("V")
            .trim()
            .ifEmpty { null }
            ?.takeIf { it != "0.0.0" }
            ?: DEFAULT_APP_VERSION

    /**
     * Unlike normalizeEmail, invisible characters become spaces here, and the following whitespace
     * collapse merges them.
     */
    fun normalizeTitle(title: String): String {
        val clean = title
            .replace(INVISIBLE_PASTE_CHARS, " ")
            .replace(WHITESPACE_RUN, " ")
            .trim()
        // A 130-character title keeps its first 119 characters, drops trailing spaces and gains an
        // ellipsis, so the result never exceeds 120.
        return if (clean.length <= MAX_TITLE_CHARS) clean else clean.take(MAX_TITLE_CHARS - 1).trimEnd() + "…"
    }

    fun normalizeAttachmentName(name: String?): String? {
        if (name == null) return null
        // Keeps only the last segment after either separator, so "C:\tmp/a\b.png" becomes "b.png";
        // control characters and DEL become spaces before whitespace is collapsed.
        val base = name
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .map { if (it.code < 0x20 || it.code == 0x7F) ' ' else it }
            .joinToString("")
            .replace(INVISIBLE_PASTE_CHARS, " ")
            .replace(WHITESPACE_RUN, " ")
            .trim()
        // Returns null when nothing is left, for example for a name that ends in a separator.
        return base
            .takeIf { it.isNotEmpty() }
            ?.let {
                if (it.length <= MAX_ATTACHMENT_NAME_CHARS) it
                else it.take(MAX_ATTACHMENT_NAME_CHARS - 1).trimEnd() + "…"
            }
    }

    /**
     * 取反馈首行（或显式摘要）作简短主题摘要。
     */
    fun extractSummary(
        feedbackText: String,
        summaryOverride: String = "",
        maxChars: Int = MAX_SUMMARY_CHARS
    ): String {
        // A non-blank override wins; otherwise the first line that is not blank after trimming is
        // used.
        val source = summaryOverride.trim().ifEmpty {
            feedbackText
                .lineSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
        }
        val flat = source
            .replace(WHITESPACE_RUN, " ")
            .trim()
        if (flat.isEmpty()) return DEFAULT_SUMMARY

        // The floor of 8 means a maxChars of zero or below still gives up to 7 characters plus the
        // ellipsis.
        val limit = maxChars.coerceAtLeast(8)
        return if (flat.length <= limit) {
            flat
        } else {
            flat.take(limit - 1).trimEnd() + "…"
        }
    }

    /** 示例：syvotia: [v1.4.15] 《清流人选》台词与立绘不对应 */
    fun buildSubject(
        feedbackText: String,
        summaryOverride: String = "",
        version: String = DEFAULT_APP_VERSION,
        title: String = ""
    ): String {
        val ver = normalizeVersion(version)
        val cleanTitle = title.trim()
        // A non-blank title takes priority over summaryOverride; with version "v2.1" and title
        // "Crash" the subject reads "$APP_ALIAS: [v2.1] Crash".
        val summary = extractSummary(
            feedbackText,
            summaryOverride = if (cleanTitle.isNotEmpty()) cleanTitle else summaryOverride
        )
        return "$APP_ALIAS: [v$ver] $summary"
    }

    fun buildBody(
        feedbackText: String,
        version: String = DEFAULT_APP_VERSION,
        deviceInfo: String? = null,
        gameContext: FeedbackGameContext? = null,
        title: String = "",
        attachmentName: String? = null
    ): String {
        val ver = normalizeVersion(version)
        val cleanTitle = normalizeTitle(title)
        val cleanAttachmentName = normalizeAttachmentName(attachmentName)
        // Turns CRLF and lone CR into LF so the body has one kind of line ending before it is
        // trimmed.
        val safeText = feedbackText.replace("\r\n", "\n").replace('\r', '\n').trim()
        return buildString {
            if (cleanTitle.isNotEmpty()) {
                append("标题 Title: ").append(cleanTitle).append("\n\n")
            }
            if (safeText.isNotEmpty()) {
                append(safeText)
                append("\n\n")
            }
            // The separator and the App line are always written, even when the feedback text is
            // empty.
            append("---\n")
            append("App: $APP_ALIAS v$ver\n")
            deviceInfo?.trim()?.takeIf { it.isNotEmpty() }?.let {
                append("Device: ").append(it).append('\n')
            }
            cleanAttachmentName?.let {
                append("Attachment: ").append(it).append('\n')
            }
            // The context block appears only when scene is non-blank, and a non-blank sceneTitle
            // is shown in place of the raw scene.
            gameContext?.takeIf { it.scene.isNotBlank() }?.let { ctx ->
                val sceneDisplay = ctx.sceneTitle?.takeIf { it.isNotBlank() } ?: ctx.scene
                append("Scene: ").append(sceneDisplay)
                if (ctx.inReplayMode) append(" [Scene Replay]")
                append('\n')
                // Present parts are joined with spaces, so lineNo 12 and token "a" give "Line: #12
                // token=a".
                val lineParts = buildList {
                    ctx.lineNo?.let { add("#$it") }
                    ctx.token?.let { add("token=$it") }
                    ctx.voiceFile?.let { add("voice=$it") }
                }
                if (lineParts.isNotEmpty()) {
                    append("Line: ").append(lineParts.joinToString(" ")).append('\n')
                }
                val displayParts = buildList {
                    ctx.windowMode?.let { add(it) }
                    ctx.displayLang?.let { add("lang=$it") }
                    ctx.textScalePercent?.let { add("scale=$it%") }
                }
                if (displayParts.isNotEmpty()) {
                    append("Display: ").append(displayParts.joinToString(", ")).append('\n')
                }
                ctx.speaker?.let { append("Speaker: ").append(it).append('\n') }
                // Newlines inside dialogue text become spaces so that each field stays on a single
                // line.
                ctx.textJp?.let { append("JP: ").append(it.replace('\n', ' ')).append('\n') }
                ctx.textCn?.let { append("CN: ").append(it.replace('\n', ' ')).append('\n') }
            }
        }.trimEnd()
    }

    fun buildMailtoUri(email: String, subject: String, body: String): String {
        // Throws IllegalArgumentException carrying the user-readable message from validateEmail.
        // The local part is percent-encoded, and only normalized, validated input reaches the URI.
        val to = validateEmail(email)?.let { throw IllegalArgumentException(it) }
            ?: normalizeEmail(email)
        // The subject is kept to one line: CR is removed and LF becomes a space.
        val safeSubject = subject.replace("\r", "").replace('\n', ' ').trim()
        val safeBody = body.replace("\r\n", "\n").replace('\r', '\n')
        return buildString {
            append("mailto:")
            append(percentEncode(to.substringBeforeLast('@')))
            append('@')
            // The domain goes in unencoded, since validateEmail limited it to letters, digits,
            // hyphens and dots.
            append(to.substringAfterLast('@'))
            append("?subject=")
            append(percentEncode(safeSubject))
            append("&body=")
            append(percentEncode(safeBody))
        }
    }

    fun prepareMail(
        email: String,
        feedbackText: String,
        summaryOverride: String = "",
        version: String = DEFAULT_APP_VERSION,
        deviceInfo: String? = null,
        gameContext: FeedbackGameContext? = null,
        title: String = "",
        attachmentName: String? = null
    ): AgentFeedbackMail {
        // Checks the recipient before any building, so a bad address fails before subject or body
        // work; buildMailtoUri checks the normalized address again.
        val to = validateEmail(email)?.let { throw IllegalArgumentException(it) }
            ?: normalizeEmail(email)
        // Subject and body each normalize version and title from the raw arguments on their own,
        // so the title is trimmed for the subject but fully normalized for the body.
        val subject = buildSubject(feedbackText, summaryOverride, version, title)
        val body = buildBody(
            feedbackText = feedbackText,
            version = version,
            deviceInfo = deviceInfo,
            gameContext = gameContext,
            title = title,
            attachmentName = attachmentName
        )
        val uri = buildMailtoUri(to, subject, body)
        return AgentFeedbackMail(
            toEmail = to,
            subject = subject,
            body = body,
            mailtoUri = uri,
            attachmentName = normalizeAttachmentName(attachmentName)
        )
    }

    /** mailto 查询参数：空格用 %20 */
    internal fun percentEncode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
}
