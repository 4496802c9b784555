package com.syvotia.android.ui

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.data.Settings
import com.syvotia.android.game.GameSession
import com.syvotia.core.update.AgentFeedbackHelper
import com.syvotia.core.update.FeedbackGameContext

private val UPDATE_ERR = Color(0xFFFFB0A0)
private val UPDATE_OK = Color(0xFF8FD3A8)

@Composable
fun AgentFeedbackDialog(
    settings: Settings,
    onChange: ((Settings) -> Settings) -> Unit,
    onDismiss: () -> Unit,
    version: String = "1.4.15",
    session: GameSession? = null,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // The normalized version feeds both the header hint and the subject preview, so the two always
    // show the same prefix.
    val normalizedVersion = AgentFeedbackHelper.normalizeVersion(version)
    // The field shows whatever the settings hold, so typing only takes effect once onChange writes
    // the new value back.
    val email = settings.agentFeedbackEmail
    val emailError = AgentFeedbackHelper.validateEmail(email)
    val titleState = rememberSaveable { mutableStateOf("") }
    var title by titleState
    val feedbackTextState = rememberSaveable { mutableStateOf("") }
    var feedbackText by feedbackTextState
    val attachedImageUriState = rememberSaveable { mutableStateOf<Uri?>(null) }
    var attachedImageUri by attachedImageUriState
    val attachedImageNameState = rememberSaveable { mutableStateOf<String?>(null) }
    var attachedImageName by attachedImageNameState
    val includeGameContextState = rememberSaveable { mutableStateOf(true) }
    var includeGameContext by includeGameContextState
    // Held with plain remember, so status and the sending flag reset when the activity is
    // recreated, while the draft fields survive. The Boolean marks an error.
    val statusState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var status by statusState
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    // GetContent returns null when the picker is cancelled; in that case the current attachment is
    // kept unchanged.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            attachedImageUri = uri
            attachedImageName = queryImageDisplayName(context, uri)
            status = null
        }
    }
    // Rebuilt when the session, scene, line, replay mode or any of the three display settings
    // changes, so the captured context matches what is on screen. Null without a session.
    val gameContext = remember(session, session?.engine?.scene, session?.line, session?.inReplayMode, settings.windowMode, settings.lang, settings.textScale) {
        session?.let {
            FeedbackGameContext.fromDialogue(
                scene = it.engine.scene,
                line = it.line,
                decoder = it.engine.decoder,
                sceneTitle = sceneLabel(it.engine.scene),
                windowModeLabel = settings.windowMode.label,
                languageLabel = settings.lang.label,
                fontScale = settings.textScale,
                replayMode = it.inReplayMode,
            )
        }
    }
    // The email is left out because it is stored in settings, not in the draft, and is not lost on
    // dismiss.
    val hasDraft = title.isNotBlank() || feedbackText.isNotBlank() || attachedImageUri != null

    // Back is disabled so a stray press can't throw the draft away.
    BackHandler(enabled = false, onBack = onDismiss)

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xAA000000))
            .clickable(indication = null,
                interactionSource = remember { MutableInteractionSource() }) {
                focusManager.clearFocus()
                // A scrim tap closes the dialog only when there is nothing to lose and no send is
                // in progress; otherwise it just drops focus.
                if (!hasDraft && !sending) onDismiss()
            }
            .screenSafePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Compact hosts get tighter outer and inner padding so the form keeps more width.
        val compact = LocalCompact.current
        val dialogShape = RoundedCornerShape(14.dp)
        Column(
            Modifier
                .padding(horizontal = if (compact) 12.dp else 24.dp, vertical = 12.dp)
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .clip(dialogShape)
                .background(Wa2Colors.Panel)
                .border(BorderStroke(1.dp, Wa2Colors.AccentDim), dialogShape)
                // Eat taps that land on the panel itself so they don't reach
                // the scrim behind it.
                .clickable(indication = null,
                    interactionSource = remember { MutableInteractionSource() }) {}
                .padding(horizontal = if (compact) 16.dp else 20.dp, vertical = 10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Agent 反馈 Agent Feedback", color = Wa2Colors.Text, fontSize = 20.sp,
                    modifier = Modifier.weight(1f))
                CloseButton(onDismiss)
            }
            Text(
                "主题自动使用 syvotia: [v${normalizedVersion}] 前缀；邮箱仅保存在本机。",
                color = Wa2Colors.TextDim, fontSize = 12.sp,
            )

            // Header and buttons stay pinned; only the form fields scroll.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 4.dp),
            ) {
                OutlinedTextField(
                    email,
                    { newEmail ->
                        onChange { it.copy(agentFeedbackEmail = newEmail) }
                        // Any edit clears the last result so an old success or error does not
                        // linger over changed input.
                        status = null
                    },
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    label = { Text("Email") },
                    placeholder = { Text("agent@example.com") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    colors = feedbackFieldColors(),
                )
                Text(
                    when {
                        email.isEmpty() -> "仅保存在设备本地（默认留空，示例格式：agent@example.com）"
                        emailError == null -> "✓ 已保存在本机：$email"
                        else -> "✗ $emailError"
                    },
                    color = when {
                        email.isEmpty() -> Wa2Colors.TextDim
                        emailError == null -> UPDATE_OK
                        else -> UPDATE_ERR
                    },
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
                )

                OutlinedTextField(
                    title,
                    {
                        // singleLine does not stop pasted line breaks, so they become spaces and
                        // the title stays on one line.
                        title = it.replace('\n', ' ').replace('\r', ' ')
                        status = null
                    },
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    label = { Text("Title") },
                    placeholder = { Text("Short summary") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    colors = feedbackFieldColors(),
                )

                OutlinedTextField(
                    feedbackText,
                    {
                        feedbackText = it
                        status = null
                    },
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    label = { Text("Feedback") },
                    placeholder = { Text("Describe the issue") },
                    minLines = 3,
                    maxLines = 6,
                    colors = feedbackFieldColors(),
                )

                // Wrapping instead of a fixed Row: the image buttons plus a
                // picked image's full filename can exceed a narrow host.
                WrapRow(compact, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // The label switches to Change once an image is attached; picking again
                    // replaces the attachment.
                    UpdateButton(
                        if (attachedImageUri == null) "增加图片 Add Image" else "更换图片 Change Image",
                        enabled = !sending,
                    ) {
                        focusManager.clearFocus()
                        // Launching throws ActivityNotFoundException when no app handles
                        // GetContent; the failure is shown as an error status.
                        try {
                            imagePicker.launch("image/*")
                        } catch (_: ActivityNotFoundException) {
                            status = "未找到图片选择器 No image picker found" to true
                        }
                    }
                    if (attachedImageUri != null) {
                        // Falls back to "image" when no display name could be read for the picked
                        // URI.
                        val imageLabel = attachedImageName ?: "image"
                        Text(
                            "🖼 $imageLabel",
                            color = Wa2Colors.Text,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false).align(Alignment.CenterVertically),
                        )
                        // Removing only forgets the URI and name held here.
                        UpdateButton("移除 Remove", enabled = !sending) {
                            attachedImageUri = null
                            attachedImageName = null
                            status = null
                        }
                    }
                }

                // Shown only with a session whose scene is non-blank; otherwise there is no switch
                // and includeGameContext keeps its last value.
                gameContext?.takeIf { it.scene.isNotBlank() }?.let { ctx ->
                    OptionRow("场景上下文 Scene context") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(ctx.scene, color = Wa2Colors.TextDim, fontSize = if (compact) 11.sp else 12.sp)
                            Switch(checked = includeGameContext, onCheckedChange = { includeGameContext = it })
                        }
                    }
                }

                // Recomputed on every recomposition, so it follows the title and text as they are
                // typed.
                Text(
                    "邮件主题 Subject: ${AgentFeedbackHelper.buildSubject(feedbackText, version = normalizedVersion, title = title)}",
                    color = Wa2Colors.TextDim,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 2.dp),
                )
            }

            // The second value picks the mark and colour: true shows ✗ in the error colour.
            status?.let { (message, error) ->
                Text(
                    (if (error) "✗ " else "✓ ") + message,
                    color = if (error) UPDATE_ERR else UPDATE_OK,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            // Needs a valid email and a non-blank title or text; an image alone is not enough. It
            // only sets the primary style, because the button stays enabled whenever no send is
            // running.
            val canSend = emailError == null && (title.isNotBlank() || feedbackText.isNotBlank()) && !sending
            FlowRow(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                UpdateButton(
                    when {
                        sending -> "准备附件… Preparing"
                        attachedImageUri != null -> "发送反馈（含图片） Send"
                        else -> "发送反馈给 Agent"
                    },
                    primary = canSend,
                    enabled = !sending,
                ) {
                    // The State holders are passed rather than their values, so the call can read
                    // and write sending, status and the draft fields after it returns.
                    sendFeedback(
                        focusManager = focusManager,
                        emailError = emailError,
                        email = email,
                        version = normalizedVersion,
                        gameContext = gameContext,
                        context = context,
                        scope = scope,
                        sending = sendingState,
                        statusMessage = statusState,
                        title = titleState,
                        feedbackText = feedbackTextState,
                        attachedImageUri = attachedImageUriState,
                        includeGameContext = includeGameContextState,
                        attachedImageName = attachedImageNameState,
                    )
                }
                // Clear resets the title, text, attachment and status but leaves the saved email
                // alone.
                if (hasDraft) {
                    UpdateButton("清空 Clear", enabled = !sending) {
                        title = ""
                        feedbackText = ""
                        attachedImageUri = null
                        attachedImageName = null
                        status = null
                    }
                }
                // Close stays enabled even while sending, unlike the scrim tap and the other
                // buttons.
                UpdateButton("关闭 Close", onClick = onDismiss)
            }
        }
    }
}
