package com.syvotia.android.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.core.content.FileProvider
import com.syvotia.android.data.Settings
import com.syvotia.core.update.AgentFeedbackHelper
import com.syvotia.core.update.AgentFeedbackMail
import com.syvotia.core.update.FeedbackGameContext
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readTitle(state: MutableState<String>): String {
    return state.value
}

private fun readDescription(state: MutableState<String>): String {
    return state.value
}

private fun readImageUri(state: MutableState<Uri?>): Uri? {
    return state.value
}

internal fun readImageName(state: MutableState<String?>): String? {
    return state.value
}

internal fun readIncludeContext(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setIncludeContext(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStatusMessage(state: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? {
    return state.value
}

private fun readSending(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onImagePicked(
    context: Context,
    imageUri: MutableState<Uri?>,
    imageName: MutableState<String?>,
    status: MutableState<Pair<String, Boolean>?>,
    uri: Uri?
) {
    uri ?: return

    setImageUri(imageUri, uri)
    setImageName(imageName, queryImageDisplayName(context, uri))
    setStatusMessage(status, null)
}

private fun send(
    focusManager: FocusManager,
    emailError: String?,
    issueKind: String,
    repo: String,
    gameContext: FeedbackGameContext?,
    context: Context,
    coroutineScope: CoroutineScope,
    sending: MutableState<Boolean>,
    status: MutableState<Pair<String, Boolean>?>,
    title: MutableState<String>,
    description: MutableState<String>,
    imageUri: MutableState<Uri?>,
    includeContext: MutableState<Boolean>,
    imageName: MutableState<String?>
) {
    focusManager.clearFocus()
    // Focus is cleared even when a send is already running, so the keyboard still closes on a
    // repeated tap.
    if (readSending(sending)) return

    // An email error takes precedence over the empty-content check and blocks sending.
    emailError?.let {
        setStatusMessage(status, it to true)
        return
    }

    // Either a title or a description is enough; only both blank is rejected.
    if (readTitle(title).isBlank() && readDescription(description).isBlank()) {
        setStatusMessage(status, "请先输入标题或问题描述 Please enter a title or description" to true)
        return
    }

    val imageUri = readImageUri(imageUri)
    val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, SDK ${Build.VERSION.SDK_INT})"
    val description = readDescription(description)
    val contextForMail = if (readIncludeContext(includeContext)) gameContext else null
    val title = readTitle(title)
    // The attachment name is passed only when an image is chosen, falling back to "image" when its
    // name is unknown.
    val attachmentName = if (imageUri != null) readImageName(imageName) ?: "image" else null
    val mail = AgentFeedbackHelper.prepareMail(
        issueKind = issueKind,
        description = description,
        repo = repo,
        deviceInfo = deviceInfo,
        gameContext = contextForMail,
        title = title,
        imageName = attachmentName
    )

    // Without an image the mailto intent opens at once, so the sending flag is never set.
    if (imageUri == null) {
        setStatusMessage(status, launchMailto(context, mail))
        return
    }

    // The flag is set before the coroutine starts, so taps during the copy are ignored by the
    // check above.
    setSending(sending, true)
    setStatusMessage(status, null)
    coroutineScope.launch {
        // Copy failures, including the IOExceptions thrown by copyFeedbackImage, end up in
        // onFailure instead of escaping the coroutine.
        val imageResult = runCatching {
            withContext(Dispatchers.IO) {
                copyFeedbackImage(context, imageUri, readImageName(imageName))
            }
        }
        // Sending is reset whether the copy succeeded or failed.
        setSending(sending, false)
        setStatusMessage(
            status,
            imageResult.fold(
                onSuccess = { (file, mimeType) ->
                    try {
                        // The authority must match the FileProvider declared for this package, and
                        // the file must lie in one of its configured paths, or this throws.
                        val contentUri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            file
                        )
                        launchImageMail(
                            context = context,
                            mail = mail,
                            contentUri = contentUri,
                            mimeType = mimeType
                        )
                    } catch (e: Exception) {
                        "无法共享图片 Cannot share image: ${e.message ?: e.javaClass.simpleName}" to true
                    }
                },
                onFailure = {
                    "无法读取图片 Cannot read image: ${it.message ?: it.javaClass.simpleName}" to true
                }
            )
        )
    }
}

private fun clearFocusAndRunIfIdle(
    focusManager: FocusManager,
    disabled: Boolean,
    action: () -> Unit,
    sending: MutableState<Boolean>
) {
    focusManager.clearFocus()
    // A disabled or busy control skips the action but still drops focus.
    if (!disabled && !readSending(sending)) action()
}

private fun onEmailEntered(
    updateSettings: ((Settings) -> Settings) -> Unit,
    status: MutableState<Pair<String, Boolean>?>,
    rawEmail: String
) {
    setStatusMessage(status, null)
    updateSettings { current ->
        current.copy(agentFeedbackEmail = AgentFeedbackHelper.normalizeEmail(rawEmail))
    }
}

private fun queryImageDisplayName(context: Context, uri: Uri): String? {
    val displayName = runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the provider lacks the column, and moveToFirst is
            // false on an empty cursor.
            if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
        }
    }.getOrNull()
    // When the display name is missing or rejected by the normalizer, the last path segment of the
    // URI is tried instead.
    return AgentFeedbackHelper.normalizeAttachmentName(displayName)
        ?: AgentFeedbackHelper.normalizeAttachmentName(uri.lastPathSegment)
}

internal fun copyFeedbackImage(context: Context, source: Uri, displayName: String?): Pair<File, String> {
    val resolver = context.contentResolver
    val mimeType = resolver.getType(source)?.takeIf { it.startsWith("image/") } ?: "image/*"
    // The name's suffix is used only when the MIME type gives no extension, e.g. "Shot.PNG" gives
    // "png". A name without a dot, or a suffix longer than five characters, falls back to "jpg".
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        ?: displayName
            ?.substringAfterLast('.', "")
            ?.lowercase()
            ?.takeIf { it.matches(Regex("[a-z0-9]{1,5}")) }
        ?: "jpg"
    val dir = File(context.cacheDir, "feedback")
    if (!dir.isDirectory) {
        if (!dir.mkdirs()) throw IOException("无法创建缓存目录 Cannot create cache dir")
    }
    // Only the latest attachment is kept in the cache directory
    dir.listFiles()?.forEach { it.delete() }
    // The timestamp gives each copy a new file name.
    val outFile = File(dir, "syvotia_feedback_${System.currentTimeMillis()}.$extension")
    resolver.openInputStream(source)?.use { input ->
        outFile.outputStream().use { output -> input.copyTo(output) }
    } ?: throw IOException("无法打开图片 Cannot open image")
    return outFile to mimeType
}

private fun launchMailto(context: Context, mail: AgentFeedbackMail): Pair<String, Boolean> {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(mail.mailtoUri))
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        context.startActivity(intent)
        "已唤起邮件客户端发送至 ${mail.toEmail} Opened email app" to false
    } catch (e: ActivityNotFoundException) {
        "未找到可用的邮件客户端 No email app found" to true
    } catch (e: Exception) {
        "无法打开邮件客户端 Cannot open email app: ${e.message ?: e.javaClass.simpleName}" to true
    }
}
