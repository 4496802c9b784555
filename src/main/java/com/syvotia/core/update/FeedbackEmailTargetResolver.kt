/*
 * Ranks mail packages from mailto query results and finds a concrete SEND activity in each, then
 * builds the send spec for one chosen target. resolveComposeTargets drives the flow:
 * orderEmailPackages gives the package order, and findSendActivity probes each package through the
 * caller's querySend with the MIME list from sendMimeCandidates. isSystemResolver filters out
 * picker and chooser entries at every stage. The object keeps no state between calls.
 */
package com.syvotia.core.update

/**
 * Picks installed mail clients for [mailto:] and attachment [ACTION_SEND].
 *
 * - Chooser / resolver activities are never returned as mail targets.
 * - [querySend] is supplied by the caller to look up SEND handlers for a package and MIME type.
 */
object FeedbackEmailTargetResolver {
    const val ACTION_SEND = "android.intent.action.SEND"
    const val WILDCARD_MIME = "*/*"
    const val DEFAULT_IMAGE_MIME = "image/*"
    const val RFC822_MIME = "message/rfc822"
    const val CLIP_LABEL = "feedback_attachment"
    const val GMAIL_PACKAGE = "com.google.android.gm"

    /**
     * Exact package names treated as pickers; packages ending in .resolver or .intentresolver are
     * caught separately in isSystemResolver.
     */
    private val RESOLVER_PACKAGES = setOf(
        "android",
        "com.android.intentresolver",
        "com.google.android.intentresolver",
        "com.android.internal.app",
        "com.android.systemui",
        "com.oplus.resolver",
        "com.coloros.resolver",
        "com.heytap.resolver",
        "com.oneplus.resolver",
        "com.miui.resolver",
        "com.huawei.android.internal.app",
    )

    /** Package prefixes for OEM built-in app-pickers (not user mail clients). */
    private val OEM_SYSTEM_PREFIXES = listOf(
        "com.android.internal.app",
        "com.oplus.",
        "com.coloros.",
        "com.heytap.",
    )

    private val RESOLVER_ACTIVITY_MARKERS = listOf(
        "ResolverActivity",
        "ChooserActivity",
    )

    /**
     * Checks the package first, then the activity class. A blank package counts as a resolver, so
     * it is never offered as a target. The class name is not trimmed, and the markers match
     * anywhere in it.
     */
    fun isSystemResolver(activity: ResolvedEmailActivity): Boolean {
        val pkg = activity.packageName.trim()
        if (pkg.isEmpty()) return true
        if (pkg in RESOLVER_PACKAGES) return true
        if (pkg.endsWith(".resolver") || pkg.endsWith(".intentresolver")) return true
        val cls = activity.activityName
        if (cls.startsWith("com.android.internal.app.")) return true
        return RESOLVER_ACTIVITY_MARKERS.any { cls.contains(it) }
    }

    /**
     * A prefix matches exactly without its trailing dot or as a leading part:
     * com.android.internal.app and com.android.internal.app.x match, but com.android.internal.apps
     * does not.
     */
    private fun isOemSystemPackage(pkg: String): Boolean =
        OEM_SYSTEM_PREFIXES.any { prefix ->
            pkg == prefix.trimEnd('.') || pkg.startsWith(prefix)
        }

    /**
     * Real default [mailto:] handler package, or null when the system only reports a picker/resolver.
     */
    fun defaultEmailPackage(
        defaultMailto: ResolvedEmailActivity?,
        mailtoActivities: List<ResolvedEmailActivity>,
    ): String? {
        // A missing default, or a default that is itself a picker, gives null.
        defaultMailto ?: return null
        if (isSystemResolver(defaultMailto)) return null
        val pkg = defaultMailto.packageName.trim()
        // An OEM system package is kept as the default only when it also appears as a non-resolver
        // mailto handler; the list entries are compared without trimming.
        if (isOemSystemPackage(pkg)) {
            return pkg.takeIf { mt ->
                mailtoActivities.any { it.packageName == mt && !isSystemResolver(it) }
            }
        }
        return pkg
    }

    /**
     * Package search order: default mail client → Gmail (when listed or requested) → other mail apps.
     * System resolver activities are excluded from the list.
     */
    fun orderEmailPackages(
        defaultMailto: ResolvedEmailActivity?,
        mailtoActivities: List<ResolvedEmailActivity>,
        includeGmailIfInstalled: Boolean = true,
    ): List<String> {
        // LinkedHashSet keeps insertion order and drops duplicates, so a default that reappears in
        // mailPackages keeps its leading place.
        val ordered = LinkedHashSet<String>()
        defaultEmailPackage(defaultMailto, mailtoActivities)?.let { ordered += it }

        val mailPackages = mailtoActivities
            .filterNot { isSystemResolver(it) }
            .map { it.packageName.trim() }
            .filter { it.isNotEmpty() }

        // When the flag is true, GMAIL_PACKAGE is added even if it is not listed; findSendActivity
        // later drops it if no handler turns up. Example: default X with list [Y, GMAIL_PACKAGE]
        // gives [X, GMAIL_PACKAGE, Y].
        if (GMAIL_PACKAGE in mailPackages || includeGmailIfInstalled) {
            ordered += GMAIL_PACKAGE
        }
        ordered += mailPackages
        return ordered.toList()
    }

    fun sendMimeCandidates(attachmentMime: String?): List<String> =
        listOf(
            attachmentMime?.trim().orEmpty().ifBlank { DEFAULT_IMAGE_MIME },
            DEFAULT_IMAGE_MIME,
            WILDCARD_MIME,
            RFC822_MIME,
        ).distinct()

    /**
     * Finds a concrete SEND handler for [packageName], trying each MIME candidate in turn.
     * Prefer the activity that also handles [mailto:] when known.
     */
    fun findSendActivity(
        packageName: String,
        attachmentMime: String?,
        mailtoActivities: List<ResolvedEmailActivity>,
        querySend: (packageName: String, mimeType: String) -> List<ResolvedEmailActivity>,
    ): EmailComposeTarget? {
        val primaryMime = sendMimeCandidates(attachmentMime).first()
        val mailtoActivityNames = mailtoActivities
            .filter { it.packageName == packageName }
            .map { it.activityName }
            .toSet()

        for (mime in sendMimeCandidates(attachmentMime)) {
            // Only entries of the asked package that are not resolvers and have an activity name
            // count.
            val matches = querySend(packageName, mime)
                .filter { it.packageName == packageName && !isSystemResolver(it) }
                .filter { it.activityName.isNotBlank() }
            // The first MIME with any match wins, and later candidates are not tried.
            if (matches.isEmpty()) continue

            // Prefers an activity in this package that also handles mailto, otherwise the first
            // one returned.
            val picked = matches.firstOrNull { it.activityName in mailtoActivityNames }
                ?: matches.first()
            return EmailComposeTarget(
                packageName = packageName,
                activityName = picked.activityName,
                mimeType = if (mime == RFC822_MIME) mime else primaryMime,
            )
        }
        return null
    }

    /**
     * Concrete (package, activity) targets, in preference order.
     */
    fun resolveComposeTargets(
        defaultMailto: ResolvedEmailActivity?,
        mailtoActivities: List<ResolvedEmailActivity>,
        attachmentMime: String?,
        querySend: (packageName: String, mimeType: String) -> List<ResolvedEmailActivity>,
    ): List<EmailComposeTarget> =
        orderEmailPackages(defaultMailto, mailtoActivities).mapNotNull { packageName ->
            findSendActivity(packageName, attachmentMime, mailtoActivities, querySend)
        }

    fun buildAttachmentSendSpec(
        mail: AgentFeedbackMail,
        target: EmailComposeTarget,
        attachmentUri: String,
    ): FeedbackSendIntentSpec =
        FeedbackSendIntentSpec(
            action = ACTION_SEND,
            packageName = target.packageName,
            className = target.activityName.takeIf { it.isNotBlank() },
            mimeType = target.mimeType.ifBlank { DEFAULT_IMAGE_MIME },
            recipients = listOf(mail.toEmail),
            subject = mail.subject,
            text = mail.body,
            streamUri = attachmentUri,
            clipLabel = CLIP_LABEL,
            grantReadUriPermission = true,
            hasSelector = false,
        )
}
