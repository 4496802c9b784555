package com.syvotia.android.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.syvotia.core.update.AgentFeedbackMail
import com.syvotia.core.update.FeedbackEmailTargetResolver
import com.syvotia.core.update.FeedbackSendIntentSpec
import com.syvotia.core.update.ReleaseInfo
import com.syvotia.core.update.ResolvedEmailActivity

/** 先逐个尝试邮件客户端撰写页（带图片附件），全部失败时退回系统分享面板 */
private fun launchImageMail(
    context: Context,
    mail: AgentFeedbackMail,
    contentUri: Uri,
    mimeType: String,
): Pair<String, Boolean> {
    val pm = context.packageManager
    fun queryPackage(pkg: String, mime: String): List<ResolvedEmailActivity> {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .setPackage(pkg)
        // MATCH_DEFAULT_ONLY skips activities without the DEFAULT category, so an empty result is
        // retried with flags 0 before this package is given up.
        return pm.queryActivitiesSafe(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .ifEmpty {
                pm.queryActivitiesSafe(
                    Intent(Intent.ACTION_SEND).setType(mime).setPackage(pkg),
                    0,
                )
            }
    }

    val defaultEmailApp = pm.resolveDefaultActivity(
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
    )
    val dedicatedHosts = pm.queryActivitiesSafe(
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
        PackageManager.MATCH_DEFAULT_ONLY,
    )
    val targets = FeedbackEmailTargetResolver.resolveComposeTargets(
        defaultEmailApp = defaultEmailApp,
        dedicatedMailHosts = dedicatedHosts,
        mimeType = mimeType,
        queryActivities = ::queryPackage,
    )

    for (target in targets) {
        val spec = FeedbackEmailTargetResolver.buildAttachmentSendSpec(
            mail = mail,
            target = target,
            streamUri = contentUri.toString(),
        )
        // Read access is granted to each candidate package before launch. A failed grant must not
        // stop the attempt, because the intent flags may still carry access.
        runCatching {
            context.grantUriPermission(
                target.packageName,
                contentUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        val send = spec.toIntent(contentUri).apply {
            // A non-Activity context cannot start an activity without NEW_TASK.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The first target that starts wins. The false in the pair means the result is not an
        // error.
        if (tryStart(context, send)) {
            return "已打开邮件撰写页（含图片）发送至 ${mail.toEmail} Opened email compose with image" to false
        }
    }

    val genericSend = Intent(Intent.ACTION_SEND).apply {
        type = mimeType.ifBlank { "image/*" }
        putExtra(Intent.EXTRA_EMAIL, arrayOf(mail.toEmail))
        putExtra(Intent.EXTRA_SUBJECT, mail.subject)
        putExtra(Intent.EXTRA_TEXT, mail.body)
        putExtra(Intent.EXTRA_STREAM, contentUri)
        clipData = ClipData.newRawUri("feedback_attachment", contentUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(genericSend, "发送反馈 Send feedback").apply {
        // The chooser carries its own read grant so whichever app is picked can open the
        // attachment.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // The Boolean is true only when no app could be opened.
    return try {
        context.startActivity(chooser)
        "未找到邮件客户端，已打开分享面板 Choose an app to send" to false
    } catch (_: ActivityNotFoundException) {
        "未找到可用的邮件客户端 No email app found" to true
    } catch (e: Exception) {
        "无法打开邮件客户端 Cannot open email app: ${e.message ?: e.javaClass.simpleName}" to true
    }
}

private fun FeedbackSendIntentSpec.toIntent(streamUri: Uri): Intent =
    Intent(action).apply {
        // A known class gives an explicit component. Otherwise only the package is pinned and the
        // system picks the activity.
        val cls = className
        if (cls != null) {
            setComponent(ComponentName(packageName, cls))
        } else {
            setPackage(packageName)
        }
        type = mimeType
        putExtra(Intent.EXTRA_EMAIL, recipients.toTypedArray())
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(Intent.EXTRA_STREAM, streamUri)
        // The grant flag covers the intent's data and ClipData URIs, not extras, so the stream URI
        // is also placed in ClipData.
        clipData = ClipData.newRawUri(clipLabel, streamUri)
        if (grantReadUriPermission) {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

/**
 * Only "no activity" and permission denials count as a failed attempt. Other exceptions propagate
 * to the caller.
 */
private fun tryStart(context: Context, intent: Intent): Boolean = try {
    context.startActivity(intent)
    true
} catch (_: ActivityNotFoundException) {
    false
} catch (_: SecurityException) {
    false
}

private fun PackageManager.resolveDefaultActivity(intent: Intent): ResolvedEmailActivity? {
    val info = runCatching {
        // API 33 and later take ResolveInfoFlags. The Int overload is deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
        } else {
            @Suppress("DEPRECATION")
            resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
    }.getOrNull() ?: return null
    return info.toResolvedEmailActivity()
}

private fun PackageManager.queryActivitiesSafe(intent: Intent, flags: Int): List<ResolvedEmailActivity> =
    runCatching {
        val infos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            queryIntentActivities(intent, flags)
        }
        // Entries lacking activity info, a package or a class name are dropped.
        infos.mapNotNull { it.toResolvedEmailActivity() }
    }.getOrDefault(emptyList())

private fun ResolveInfo.toResolvedEmailActivity(): ResolvedEmailActivity? {
    val ai = activityInfo ?: return null
    val pkg = ai.packageName ?: return null
    val cls = ai.name ?: return null
    return ResolvedEmailActivity(pkg, cls)
}

@Composable
private fun feedbackFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Wa2Colors.Text,
    unfocusedTextColor = Wa2Colors.Text,
    cursorColor = Wa2Colors.Accent,
    focusedBorderColor = Wa2Colors.Accent,
    unfocusedBorderColor = Wa2Colors.AccentDim,
    focusedLabelColor = Wa2Colors.Accent,
    unfocusedLabelColor = Wa2Colors.TextDim,
)

@Composable
private fun ReleaseMeta(info: ReleaseInfo) {
    val meta = buildList {
        info.apkAsset?.let { asset ->
            add(asset.name + if (asset.sizeBytes > 0) " · ${mb(asset.sizeBytes)}" else "")
        }
        // Only the first 10 characters, the date part of an ISO timestamp, are shown. Shorter
        // values are skipped.
        info.publishedAt?.takeIf { it.length >= 10 }?.let { add("发布于 " + it.substring(0, 10)) }
        if (info.isPreRelease) add("预发布 pre-release")
    }
    if (meta.isNotEmpty()) {
        Text(meta.joinToString("  ·  "), color = Wa2Colors.TextDim, fontSize = 12.sp)
    }
}
