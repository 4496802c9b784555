/*
 * Renders the app-update UI and the feedback-email composer on top of an UpdateController and the
 * persisted Settings. The update dialog, the update pill and the settings section only read the
 * controller's current state. They forward button taps back to the controller, and
 * UpdateStatusBlock also reports each host resume to it. The feedback dialog keeps its draft in
 * saveable Compose state and hands those state holders to sendFeedback. sendFeedback either opens
 * a plain mailto intent, or first copies the picked image into the cache on the IO dispatcher. In
 * that second case it wraps the copy in a FileProvider URI and tries mail compose screens one by
 * one before falling back to a system chooser. Every outcome comes back as a (message, isError)
 * pair that the dialog shows under the form.
 */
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
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syvotia.android.data.Settings
import com.syvotia.android.game.GameSession
import com.syvotia.android.update.UpdateController
import com.syvotia.android.update.UpdateState
import com.syvotia.core.update.AgentFeedbackHelper
import com.syvotia.core.update.AgentFeedbackMail
import com.syvotia.core.update.FeedbackEmailTargetResolver
import com.syvotia.core.update.FeedbackGameContext
import com.syvotia.core.update.FeedbackSendIntentSpec
import com.syvotia.core.update.ReleaseInfo
import com.syvotia.core.update.ResolvedEmailActivity
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Shared constants used by the update section: a cache directory name and two status colours.
private const val FEEDBACK_CACHE_DIR = "feedback"

/**
 * Green used for success lines such as "Up to date", "Downloaded & verified" and a valid saved
 * email address.
 */
private val UPDATE_OK = Color(0xFF8FD3A8)
/**
 * Used for every failure line: update errors, a missing APK asset, an invalid email and failed
 * feedback sends.
 */
private val UPDATE_ERR = Color(0xFFFFB0A0)

// Update dialog: a centred panel with a title row and close button, the current
// version, a scrolling status area and an optional feedback button.
@Composable
fun UpdateDialog(
    update: UpdateController,
    onDismiss: () -> Unit,
    onOpenFeedback: (() -> Unit)? = null,
) {
    // The source is remembered so the same instance survives recomposition. With indication = null
    // below, tapping the scrim shows no ripple.
    val scrimInteraction = remember { MutableInteractionSource() }
    // Modifier order matters here. background and clickable come before screenSafePadding, so the
    // dim layer and the tap-to-dismiss area cover the full screen while only the card is inset.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xAA000000)) // dim scrim over the whole screen
            // tap outside the card to dismiss (blocked while a download is running)
            .clickable(
                interactionSource = scrimInteraction,
                indication = null,
            ) { if (update.state !is UpdateState.Downloading) onDismiss() }
            .screenSafePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // One shape instance is shared by clip and border, so the border follows exactly the
        // clipped corners.
        val cardShape = RoundedCornerShape(14.dp)
        // When compact is true, the outer margin shrinks from 24 dp to 12 dp and the inner padding
        // from 20 dp to 16 dp, which leaves more room for text on narrow hosts.
        val compact = LocalCompact.current
        // The card is capped at 560 dp wide but otherwise fills the width. The empty clickable
        // consumes taps on the card itself, so they never reach the scrim's dismiss handler.
        Column(
            Modifier
                .padding(horizontal = if (compact) 12.dp else 24.dp, vertical = 24.dp)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clip(cardShape)
                .background(Wa2Colors.Panel)
                .border(BorderStroke(1.dp, Wa2Colors.AccentDim), cardShape)
                // swallow taps inside the card (don't dismiss)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {}
                .padding(horizontal = if (compact) 16.dp else 20.dp, vertical = 12.dp),
        ) {
            // weight(1f) on the title lets it take all space left over, which pushes the close
            // button to the row's end.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "版本更新 App Update",
                    fontSize = 20.sp,
                    color = Wa2Colors.Text,
                    modifier = Modifier.weight(1f),
                )
                // The close button dismisses unconditionally, unlike the scrim tap, which is
                // ignored while a download is running.
                CloseButton(onDismiss)
            }
            // Shows the controller's currentVersion with a "v" prefix, independent of the state
            // shown below.
            Text(
                "当前版本 Current: v${update.currentVersion}",
                fontSize = 12.sp,
                color = Wa2Colors.TextDim,
            )
            // scrollable status area with the optional feedback action
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                // compact = false makes the block show the idle hint and the release notes.
                // Passing onDismiss adds a "Later" button in the Available state.
                UpdateStatusBlock(update, false, onDismiss)
                // The feedback button appears only when the caller supplies a callback.
                if (onOpenFeedback != null) {
                    FlowRow(
                        Modifier.fillMaxWidth().padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        UpdateButton("发送反馈给 Agent", onClick = onOpenFeedback)
                    }
                }
            }
        }
    }
}

/**
 * Update pill: shows a label for the current [UpdateState] of [update].
 *
 * - Idle / Error  → "检查更新 Update"
 * - Checking      → "检查中… Checking"
 * - UpToDate      → "已是最新 ✓ Up to date"
 * - Available     → accent pill "发现新版本 vX · 点击下载"
 * - Downloading   → "下载中 Downloading" with the percentage, or the downloaded size when the total is unknown
 * - Downloaded    → accent pill "安装 vX Install"
 *
 * Tapping the pill calls [onClick].
 */
@Composable
fun UpdatePill(
    update: UpdateController,
    onClick: () -> Unit,
) {
    // The state is read once, so the label and the highlight below are computed from the same
    // value within one composition.
    val state = update.state
    // Only the two states where the user can act on a new version get the accent background and
    // dark text.
    val highlight = state is UpdateState.Available || state is UpdateState.Downloaded
    // Because the when is used as an expression, it must cover every UpdateState, so a new state
    // needs a new label here. For Downloading, a fraction of 0.427 gives Math.round(42.7) = 43,
    // shown as "43%". A null fraction shows the downloaded size through mb() instead.
    val label = when (state) {
        UpdateState.Idle, is UpdateState.Error -> "检查更新 Update"
        UpdateState.Checking -> "检查中… Checking"
        is UpdateState.UpToDate -> "已是最新 ✓ Up to date"
        is UpdateState.Available -> "发现新版本 v${state.latest.version} · 点击下载"
        is UpdateState.Downloading ->
            "下载中 Downloading " + (
                    state.fraction?.let { "${Math.round(it * 100)}%" }
                        ?: mb(state.downloadedBytes))
        is UpdateState.Downloaded -> "安装 v${state.latest.version} Install"
    }
    // The 18 dp corners on a 36 dp minimum height make the ends fully rounded.
    val shape = RoundedCornerShape(18.dp)
    // The whole pill is the tap target; padding comes after clickable, so the padded area also
    // reacts.
    Box(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .clip(shape)
            .background(if (highlight) Wa2Colors.Accent else Wa2Colors.Button)
            .border(BorderStroke(1.dp, Wa2Colors.AccentDim), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (highlight) Wa2Colors.Night else Wa2Colors.Text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * 更新控件块：按 [UpdateState] 渲染对应控件。
 * [compact] 时省略提示文字与更新说明；[onDismiss] 非空时额外展示「取消」。
 */
@Composable
fun UpdateStatusBlock(
    update: UpdateController,
    compact: Boolean,
    onDismiss: (() -> Unit)? = null,
) {
    // Captured once per composition and passed to every controller call that needs a Context:
    // downloads, installs, browser opens and the resume hook.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the effect is disposed and rerun when the owner changes.
    // The helper runs in the effect scope and returns its onDispose result.
    DisposableEffect(lifecycleOwner) {
        // Because the effect is keyed only on lifecycleOwner, the observer keeps the update and
        // context captured when it was registered. A new controller or context passed later is not
        // seen until the owner itself changes.
        observeHostResume(lifecycleOwner, update, context)
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    ) {
        // Binding the state to s lets each branch smart-cast it and read that state's own fields,
        // such as latest, fraction or message.
        when (val s = update.state) {
            // In compact mode the idle state renders nothing at all. The settings section relies
            // on its own check button in that case.
            UpdateState.Idle -> {
                if (!compact) {
                    Text("点击「检查更新」从 GitHub 获取最新版本\nTap Check to look for a newer release", color = Wa2Colors.TextDim, fontSize = 13.sp)
                    FlowRow(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) { UpdateButton("检查更新 Check", primary = true, onClick = { update.checkForUpdates() }) }
                }
            }

            // Checking shows an indeterminate bar, because no progress value exists for a check.
            UpdateState.Checking -> {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    color = Wa2Colors.Accent,
                    trackColor = Wa2Colors.Button,
                )
                Text("正在检查更新… Checking for updates", color = Wa2Colors.TextDim, fontSize = 13.sp)
                FlowRow(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    UpdateButton("取消 Cancel", primary = false, onClick = { update.cancelDownload() })
                }
            }

            is UpdateState.UpToDate -> {
                // The installed version comes from the controller, while the tag shown next comes
                // from the release that was found.
                Text("✓ 已是最新版本 v${update.currentVersion} Up to date", color = UPDATE_OK, fontSize = 14.sp)
                Text("最新发布 Latest release: ${s.latest.tagName}", color = Wa2Colors.TextDim, fontSize = 12.sp)
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    UpdateButton("重新检查 Check again", primary = false, onClick = { update.checkForUpdates() })
                    UpdateButton("浏览器打开 GitHub", primary = false, onClick = { update.openInBrowser(context) })
                }
            }

            is UpdateState.Available -> {
                // Version metadata is always shown; the longer release notes are skipped when
                // compact.
                Text("发现新版本 New version: v${s.latest.version}", color = Wa2Colors.Accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                ReleaseMeta(s.latest)
                if (!compact) ReleaseNotes(s.latest)
                // A release without an APK asset still shows the browser button below, so the user
                // can fetch the build manually.
                if (s.latest.apkAsset == null) {
                    Text("该版本没有 APK 附件 This release has no APK", color = UPDATE_ERR, fontSize = 13.sp)
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The download button exists only when there is an asset to download. Its
                    // label is shorter in compact layouts.
                    if (s.latest.apkAsset != null) {
                        val label = if (compact) "下载并安装 Download & Install" else "立即下载并安装 Download & Install"
                        UpdateButton(label, primary = true, onClick = { update.downloadUpdate(context) })
                    }
                    UpdateButton("浏览器下载 Open in browser", primary = false, onClick = { update.openInBrowser(context) })
                    // Only UpdateDialog passes onDismiss, so "Later" never appears in the settings
                    // section.
                    if (onDismiss != null) UpdateButton("取消 Later", primary = false, onClick = onDismiss)
                }
            }

            is UpdateState.Downloading -> {
                // A known fraction drives a determinate bar; otherwise the bar animates
                // indefinitely. The ?: 0f inside the lambda only gives it a non-null Float, since
                // this branch already requires a fraction.
                if (s.fraction != null) {
                    LinearProgressIndicator(
                        progress = { s.fraction ?: 0f },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        color = Wa2Colors.Accent,
                        trackColor = Wa2Colors.Button,
                    )
                } else {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        color = Wa2Colors.Accent,
                        trackColor = Wa2Colors.Button,
                    )
                }
                // Example: 5,242,880 bytes downloaded of 20,971,520 with fraction 0.25 gives "5.0
                // MB", " / 20 MB" and " · 25%", so the line reads "下载 vX · 5.0 MB / 20 MB · 25%".
                val downloadedMb = mb(s.downloadedBytes)
                // A totalBytes of zero or less means the size is unknown, so the " / total" part
                // is omitted rather than shown as "0 MB".
                val total = if (s.totalBytes > 0) " / ${mb(s.totalBytes)}" else ""
                val pct = s.fraction?.let { " · ${(it * 100).roundToInt()}%" } ?: ""
                Text(
                    "下载 v${s.latest.version} · $downloadedMb$total$pct",
                    color = Wa2Colors.Text, fontSize = 13.sp,
                )
                FlowRow(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    UpdateButton("取消下载 Cancel", primary = false, onClick = { update.cancelDownload() })
                }
            }

            is UpdateState.Downloaded -> {
                // Downloaded offers a manual install again, because the installer screen may have
                // been closed.
                Text("✓ v${s.latest.version} 已下载并校验 Downloaded & verified", color = UPDATE_OK, fontSize = 14.sp)
                Text(
                    "下载校验完成后会直接启动安装；如需授予「安装未知应用」权限，返回后将自动继续安装。若关闭了安装窗口，可点击「重新安装」。更新会保留存档与设置。",
                    color = Wa2Colors.TextDim, fontSize = 12.sp,
                )
                if (!compact) ReleaseNotes(s.latest)
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Install is always offered. The secondary button re-downloads if the release
                    // still has an asset, and otherwise falls back to a fresh check.
                    UpdateButton("重新安装 Install", primary = true, onClick = { update.installApk(context) })
                    if (s.latest.apkAsset != null) {
                        UpdateButton("重新下载 Re-download", primary = false, onClick = { update.downloadUpdate(context) })
                    } else {
                        UpdateButton("检查更新 Check", primary = false, onClick = { update.checkForUpdates() })
                    }
                }
            }

            is UpdateState.Error -> {
                // The controller's error message is shown as is, prefixed with a cross.
                Text("✗ ${s.message}", color = UPDATE_ERR, fontSize = 13.sp)
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    UpdateButton(
                        "重试 Retry",
                        primary = true,
                        onClick = {
                            // error 优先保留 lastRelease —— 如果一次下载/校验中途失败，重试可以直接续下载；
                            // 否则回到检查即可
                            if (s.lastRelease?.apkAsset != null) {
                                update.downloadUpdate(context)
                            } else {
                                update.checkForUpdates()
                            }
                        },
                    )
                    // The browser route is offered alongside retry, so the user has a way forward
                    // even if retrying keeps failing.
                    UpdateButton("浏览器打开 GitHub", primary = false, onClick = { update.openInBrowser(context) })
                }
            }
        }
    }
}

/**
 * Formats a byte count in binary megabytes for progress and asset sizes. Zero or negative input
 * gives "0 MB".
 */
private fun mb(bytes: Long): String {
    if (bytes <= 0L) return "0 MB"
    val mb = bytes.toDouble() / (1024.0 * 1024.0)
    // Below 10 MB one decimal is kept, so 3,500,000 bytes ≈ 3.34 gives "3.3 MB". From 10 MB the
    // value is rounded to a whole number, so 15,000,000 bytes ≈ 14.3 gives "14 MB". The
    // one-argument format uses the default locale, so the decimal separator can be a comma.
    return if (mb < 10.0) "%.1f MB".format(mb) else "${mb.roundToInt()} MB"
}

// Notifies the controller whenever the host resumes; the observer is removed on dispose.
private fun DisposableEffectScope.observeHostResume(
    owner: LifecycleOwner,
    controller: UpdateController,
    context: Context
): DisposableEffectResult {
    // Only ON_RESUME is forwarded; every other lifecycle event is ignored.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            controller.onHostResume(context)
        }
    }
    // Adding the observer to a lifecycle that is already resumed delivers the pending events to
    // it, so the controller can receive a resume callback right away.
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Puts the version row and a compact status block inside the settings screen. The row's button is
 * the only way to check when the block is Idle, because compact Idle renders nothing.
 */
@Composable
fun UpdateSettingsSection(update: UpdateController) {
    SectionTitle("版本与更新 App Update")
    OptionRow("当前版本 Version") {
        Text(
            text = "v${update.currentVersion}",
            modifier = Modifier.padding(end = 12.dp),
            color = Wa2Colors.Text,
            fontSize = 15.sp
        )
        // The label switches to "Checking" during a check, and the button is disabled whenever the
        // controller reports busy. That covers downloads too, if the controller sets busy for
        // them.
        UpdateButton(
            text = if (update.state is UpdateState.Checking) "检查中… Checking" else "检查更新 Check Update",
            enabled = !update.busy,
            onClick = { update.checkForUpdates() }
        )
    }
    UpdateStatusBlock(update, true)
}

/**
 * Shows the saved feedback address with a validity mark and a button that opens the composer. The
 * address itself is edited only inside the dialog.
 */
@Composable
fun AgentFeedbackSection(
    settings: Settings,
    onOpenFeedback: () -> Unit
) {
    val email = settings.agentFeedbackEmail
    // An empty address is not validated and is shown as "not set". validateEmail returning null is
    // treated as valid, and any other value as an error.
    val emailError = if (email.isEmpty()) null else AgentFeedbackHelper.validateEmail(email)
    val validEmail = email.isNotEmpty() && emailError == null

    SectionTitle("Agent 反馈 Agent Feedback")

    val compact = LocalCompact.current
    // The status is a composable lambda that takes a Modifier, so the same text can be placed in
    // either the wrapping or the fixed layout below. Its width is capped at 280 dp on one
    // ellipsised line, so a long address cannot push the button off the row.
    val statusText: @Composable (Modifier) -> Unit = { modifier ->
        val text =
            when {
                email.isEmpty() -> "未配置邮箱 Email not set"
                validEmail -> "✓ $email"
                else -> "✗ 邮箱无效 Invalid email"
            }
        val color =
            when {
                email.isEmpty() -> Wa2Colors.TextDim
                validEmail -> UPDATE_OK
                else -> UPDATE_ERR
            }
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 280.dp).padding(end = 12.dp).then(modifier),
            color = color,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    OptionRow("反馈给 Agent") {
        // On compact hosts the status and button may wrap onto two lines. Horizontal spacing is
        // zero there because the status text already carries 12 dp of end padding.
        if (compact) {
            WrapRow(
                compact = true,
                horizontalSpacing = 0.dp
            ) {
                statusText(Modifier)
                UpdateButton(
                    text = "撰写反馈 Feedback",
                    primary = true,
                    onClick = onOpenFeedback
                )
            }
        } else {
            statusText(Modifier)
            UpdateButton(
                text = "撰写反馈 Feedback",
                primary = true,
                onClick = onOpenFeedback
            )
        }
    }
}

/**
 * Lays children out in a FlowRow that wraps when compact, and in a single vertically centred Row
 * otherwise. The content is typed as a RowScope lambda, so children can use weight and align in
 * either layout.
 */
@Composable
private fun WrapRow(
    compact: Boolean,
    modifier: Modifier = Modifier,
    horizontalSpacing: androidx.compose.ui.unit.Dp = 8.dp,
    content: @Composable RowScope.() -> Unit
) {
    if (compact) {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content
        )
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

/**
 * Edits the feedback address directly in Settings through onChange. The title, description, image
 * and context switch are kept as draft state local to the dialog. Sending goes through
 * sendFeedback with the state holders themselves, so it can update the sending flag and the status
 * message after the click returns.
 */
@Composable
fun AgentFeedbackDialog(
    settings: Settings,
    onChange: ((Settings) -> Settings) -> Unit,
    onDismiss: () -> Unit,
    version: String = AgentFeedbackHelper.DEFAULT_APP_VERSION,
    session: GameSession? = null,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // The normalized version is used for the header hint, the subject preview and the mail, so all
    // three show the same string.
    val normalizedVersion = AgentFeedbackHelper.normalizeVersion(version)
    val email = settings.agentFeedbackEmail
    // Unlike the section, the dialog validates every value, and the send path refuses to continue
    // while this is non-null.
    val emailError = AgentFeedbackHelper.validateEmail(email)
    // Draft fields use rememberSaveable, so the typed text, the picked Uri and the switch survive
    // configuration changes. Each holder is kept as a named val so the same MutableState can be
    // passed to sendFeedback.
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
    // The status and sending flags use plain remember, so they start over as null and false after
    // the dialog is recreated.
    val statusState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var status by statusState
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    // A null Uri means the picker was cancelled, and then the current attachment is left
    // untouched. A new pick replaces both the Uri and its display name and clears any old status.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            attachedImageUri = uri
            attachedImageName = queryImageDisplayName(context, uri)
            status = null
        }
    }
    // The context is rebuilt whenever the session, its scene, its line, replay mode, or the window
    // mode, language or text scale change. With no session it is null, which hides the
    // scene-context row and sends no context.
    val gameContext = remember(session, session?.engine?.scene, session?.line, session?.inReplayMode, settings.windowMode, settings.lang, settings.textScale) {
        session?.let {
            FeedbackGameContext.fromDialogue(
                scene = it.engine.scene,
                line = it.line,
                decoder = it.engine.decoder,
                sceneTitle = sceneLabel(it.engine.scene),
                windowMode = settings.windowMode.label,
                displayLang = settings.lang.label,
                textScalePercent = settings.textScale,
                inReplayMode = it.inReplayMode,
            )
        }
    }
    // The email does not count as draft, since it is already saved to Settings on every keystroke.
    val hasDraft = title.isNotBlank() || feedbackText.isNotBlank() || attachedImageUri != null

    // Back closes the dialog only when there is no draft and no send, so a stray press can't throw the draft away.
    BackHandler(enabled = true) { if (!hasDraft && !sending) onDismiss() }

    // A scrim tap always hides the keyboard, but it closes the dialog only when nothing would be
    // lost. The Close and X buttons, by contrast, dismiss even with a draft.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xAA000000))
            .clickable(indication = null,
                interactionSource = remember { MutableInteractionSource() }) {
                focusManager.clearFocus()
                if (!hasDraft && !sending) onDismiss()
            }
            .screenSafePadding(),
        contentAlignment = Alignment.Center,
    ) {
        val compact = LocalCompact.current
        val dialogShape = RoundedCornerShape(14.dp)
        // The card is capped at 640 dp wide. Its empty clickable stops taps from reaching the
        // scrim's clear-and-dismiss handler.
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
                // Each keystroke writes the raw text into Settings through onChange and clears any
                // previous status, so an old success or error line does not linger over edited
                // input.
                OutlinedTextField(
                    email,
                    { newEmail ->
                        onChange { it.copy(agentFeedbackEmail = newEmail) }
                        status = null
                    },
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    label = { Text("Email") },
                    placeholder = { Text("agent@example.com") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    colors = feedbackFieldColors(),
                )
                // Three cases: empty shows the neutral hint, valid confirms the stored address,
                // and otherwise the validator's own message is shown as an error.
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
                        // Pasted line breaks become spaces so the title stays one line for the
                        // subject. For example "a\nb" becomes "a b", and "\r\n" becomes two
                        // spaces.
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

                // The description grows from three to six visible lines, then scrolls inside the
                // field. Newlines are kept.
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
                    // The label switches to "Change" once an image is attached. Focus is cleared
                    // first so the keyboard closes before the picker opens.
                    UpdateButton(
                        if (attachedImageUri == null) "增加图片 Add Image" else "更换图片 Change Image",
                        enabled = !sending,
                    ) {
                        focusManager.clearFocus()
                        try {
                            // The launch can throw when no activity handles GetContent for images.
                            // That case becomes an error status instead of a crash.
                            imagePicker.launch("image/*")
                        } catch (_: ActivityNotFoundException) {
                            status = "未找到图片选择器 No image picker found" to true
                        }
                    }
                    if (attachedImageUri != null) {
                        // "image" is the fallback when no display name could be resolved for the
                        // Uri.
                        val imageLabel = attachedImageName ?: "image"
                        // weight with fill = false lets a long filename shrink and ellipsise
                        // without taking space it does not need.
                        Text(
                            "🖼 $imageLabel",
                            color = Wa2Colors.Text,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false).align(Alignment.CenterVertically),
                        )
                        // Removing clears both the Uri and its cached name. The file already
                        // copied to the cache, if any, stays there until the next send replaces
                        // it.
                        UpdateButton("移除 Remove", enabled = !sending) {
                            attachedImageUri = null
                            attachedImageName = null
                            status = null
                        }
                    }
                }

                // The row is shown only for a non-blank scene. The switch is read when sending, so
                // turning it off drops the context from the mail without discarding it.
                gameContext?.takeIf { it.scene.isNotBlank() }?.let { ctx ->
                    OptionRow("场景上下文 Scene context") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(ctx.scene, color = Wa2Colors.TextDim, fontSize = if (compact) 11.sp else 12.sp)
                            Switch(checked = includeGameContext, onCheckedChange = { includeGameContext = it })
                        }
                    }
                }

                // The preview is recomputed on every recomposition from the current description,
                // title and normalized version.
                Text(
                    "邮件主题 Subject: ${AgentFeedbackHelper.buildSubject(feedbackText, version = normalizedVersion, title = title)}",
                    color = Wa2Colors.TextDim,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 2.dp),
                )
            }

            // The Boolean in the pair is the error flag. It picks the cross or tick prefix and the
            // error or success colour.
            status?.let { (message, error) ->
                Text(
                    (if (error) "✗ " else "✓ ") + message,
                    color = if (error) UPDATE_ERR else UPDATE_OK,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            // canSend only changes the button's styling; the button stays enabled while idle.
            // sendFeedback repeats these checks and reports a missing email or text as a status
            // message.
            val canSend = emailError == null && (title.isNotBlank() || feedbackText.isNotBlank()) && !sending
            FlowRow(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // While sending, the label reads "Preparing" because only the image-copy path sets
                // the sending flag.
                UpdateButton(
                    when {
                        sending -> "准备附件… Preparing"
                        attachedImageUri != null -> "发送反馈（含图片） Send"
                        else -> "发送反馈给 Agent"
                    },
                    primary = canSend,
                    enabled = !sending,
                ) {
                    // State holders are passed rather than values, so the coroutine inside
                    // sendFeedback can reset sending and post the final status after this click
                    // handler has returned.
                    sendFeedback(
                        focusManager = focusManager,
                        emailError = emailError,
                        email = email,
                        version = normalizedVersion,
                        gameContext = gameContext,
                        context = context,
                        coroutineScope = scope,
                        sending = sendingState,
                        status = statusState,
                        titleState = titleState,
                        descriptionState = feedbackTextState,
                        imageUriState = attachedImageUriState,
                        includeContext = includeGameContextState,
                        imageName = attachedImageNameState,
                    )
                }
                // Clear appears only while there is a draft. It resets title, description,
                // attachment and status but leaves the saved email alone.
                if (hasDraft) {
                    UpdateButton("清空 Clear", enabled = !sending) {
                        title = ""
                        feedbackText = ""
                        attachedImageUri = null
                        attachedImageName = null
                        status = null
                    }
                }
                // Close dismisses unconditionally, even during a send or with a draft.
                UpdateButton("关闭 Close", onClick = onDismiss)
            }
        }
    }
}

/**
 * These small accessors let sendFeedback, which is not composable, read and write the dialog's
 * MutableState holders without property delegates.
 */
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

private fun setImageUri(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

private fun setImageName(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setStatusMessage(state: MutableState<Pair<String, Boolean>?>, value: Pair<String, Boolean>?) {
    state.value = value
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

/**
 * Validates the draft, builds the mail through AgentFeedbackHelper, and writes the outcome into
 * status. Without an image everything runs synchronously. With an image, the file copy runs on the
 * IO dispatcher inside coroutineScope, and the mail app is launched once the copy finishes.
 */
private fun sendFeedback(
    focusManager: FocusManager,
    emailError: String?,
    email: String,
    version: String,
    gameContext: FeedbackGameContext?,
    context: Context,
    coroutineScope: CoroutineScope,
    sending: MutableState<Boolean>,
    status: MutableState<Pair<String, Boolean>?>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    imageUriState: MutableState<Uri?>,
    includeContext: MutableState<Boolean>,
    imageName: MutableState<String?>
) {
    focusManager.clearFocus()
    // A send already in progress makes further taps no-ops, so the image cannot be copied twice or
    // two mail screens opened.
    if (readSending(sending)) return

    // The validator's message is shown as the error, and nothing is built or launched.
    emailError?.let {
        setStatusMessage(status, it to true)
        return
    }

    // At least one of title or description must contain non-whitespace text.
    if (readTitle(titleState).isBlank() && readDescription(descriptionState).isBlank()) {
        setStatusMessage(status, "请先输入标题或问题描述 Please enter a title or description" to true)
        return
    }

    val imageUri = readImageUri(imageUriState)
    // The device line has the form "maker model (Android release, SDK level)" and is built from
    // the platform Build fields.
    val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, SDK ${Build.VERSION.SDK_INT})"
    val description = readDescription(descriptionState)
    // The game context is included only while the scene switch is on. A null context from a
    // missing session stays null either way.
    val contextForMail = if (readIncludeContext(includeContext)) gameContext else null
    val title = readTitle(titleState)
    // An attachment name is passed only when an image is attached, falling back to "image" when
    // its name is unknown.
    val attachmentName = if (imageUri != null) readImageName(imageName) ?: "image" else null
    val mail = AgentFeedbackHelper.prepareMail(
        email = email,
        feedbackText = description,
        version = version,
        deviceInfo = deviceInfo,
        gameContext = contextForMail,
        title = title,
        attachmentName = attachmentName
    )

    // The text-only path launches mailto directly and stores its result pair without touching the
    // sending flag.
    if (imageUri == null) {
        setStatusMessage(status, launchMailto(context, mail))
        return
    }

    // Setting sending disables the image and clear buttons and changes the send label until the
    // copy finishes.
    setSending(sending, true)
    setStatusMessage(status, null)
    coroutineScope.launch {
        // runCatching turns any exception from opening, reading or writing the image into the
        // "Cannot read image" status below.
        val imageResult = runCatching {
            withContext(Dispatchers.IO) {
                copyFeedbackImage(context, imageUri, readImageName(imageName))
            }
        }
        // sending is reset before the result is handled, whichever way the copy went, so the
        // buttons are enabled again even if launching the mail app fails.
        setSending(sending, false)
        setStatusMessage(
            status,
            imageResult.fold(
                onSuccess = { (file, mimeType) ->
                    try {
                        // The authority must match a FileProvider declared for this package. A
                        // file outside its configured paths makes getUriForFile throw, which the
                        // catch turns into the "Cannot share image" status.
                        val contentUri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            file
                        )
                        // Exceptions that launchImageMail does not catch itself, such as those
                        // from tryStart other than ActivityNotFoundException and
                        // SecurityException, also land in this catch.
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

/**
 * Asks the content resolver for the Uri's display name. Any query failure, a missing column (index
 * -1) or an empty cursor yields null, and the Uri's last path segment is used instead. Both
 * candidates pass through normalizeAttachmentName, so the result can still be null.
 */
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
            if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
        }
    }.getOrNull()
    return AgentFeedbackHelper.normalizeAttachmentName(displayName)
        ?: AgentFeedbackHelper.normalizeAttachmentName(uri.lastPathSegment)
}

/**
 * Copies the picked image into the app cache and returns the file with the MIME type to send. It
 * throws IOException when the directory cannot be created or the source cannot be opened.
 * sendFeedback calls it on the IO dispatcher.
 */
internal fun copyFeedbackImage(context: Context, source: Uri, displayName: String?): Pair<File, String> {
    val resolver = context.contentResolver
    val mimeType = resolver.getType(source)?.takeIf { it.startsWith("image/") } ?: "image/*"
    // The extension comes from the MIME type first, then from the display name, then defaults to
    // "jpg". For example "Shot.PNG" gives "png", which passes the 1–5 lowercase alphanumeric
    // check. A name without a dot gives "", which fails the check and falls through to "jpg".
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        ?: displayName
            ?.substringAfterLast('.', "")
            ?.lowercase()
            ?.takeIf { it.matches(Regex("[a-z0-9]{1,5}")) }
        ?: "jpg"
    val dir = File(context.cacheDir, FEEDBACK_CACHE_DIR)
    if (!dir.isDirectory) {
        if (!dir.mkdirs()) throw IOException("无法创建缓存目录 Cannot create cache dir")
    }
    // Only the latest attachment is kept in the cache directory
    dir.listFiles()?.forEach { it.delete() }
    // The millisecond timestamp gives each copy a new name, so a URI handed to an earlier send
    // points to a different file.
    val outFile = File(dir, "syvotia_feedback_${System.currentTimeMillis()}.$extension")
    // Both streams are closed by use. A null input stream from the resolver becomes an IOException
    // rather than an empty file.
    resolver.openInputStream(source)?.use { input ->
        outFile.outputStream().use { output -> input.copyTo(output) }
    } ?: throw IOException("无法打开图片 Cannot open image")
    return outFile to mimeType
}

/**
 * Opens the mail app with a mailto URI that already holds recipient, subject and body. Every
 * outcome comes back as a (message, isError) pair.
 */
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

/** 先逐个尝试邮件客户端撰写页（带图片附件），全部失败时退回系统分享面板 */
private fun launchImageMail(
    context: Context,
    mail: AgentFeedbackMail,
    contentUri: Uri,
    mimeType: String,
): Pair<String, Boolean> {
    // queryPackage asks one package for ACTION_SEND handlers of a MIME type. If none match with
    // MATCH_DEFAULT_ONLY, it queries again with no flags, so activities without the default
    // category are still found.
    val pm = context.packageManager
    fun queryPackage(pkg: String, mime: String): List<ResolvedEmailActivity> {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .setPackage(pkg)
        return pm.queryActivitiesSafe(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .ifEmpty {
                pm.queryActivitiesSafe(
                    Intent(Intent.ACTION_SEND).setType(mime).setPackage(pkg),
                    0,
                )
            }
    }

    // The default mailto handler and the full list of mailto handlers give the target resolver
    // both the user's preferred app and every candidate.
    val defaultEmailApp = pm.resolveDefaultActivity(
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
    )
    val mailtoActivities = pm.queryActivitiesSafe(
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
        PackageManager.MATCH_DEFAULT_ONLY,
    )
    // The resolver decides which compose targets to try and in what order. queryPackage lets it
    // check each package's ACTION_SEND support for the attachment type.
    val targets = FeedbackEmailTargetResolver.resolveComposeTargets(
        defaultMailto = defaultEmailApp,
        mailtoActivities = mailtoActivities,
        attachmentMime = mimeType,
        querySend = ::queryPackage,
    )

    for (target in targets) {
        val spec = FeedbackEmailTargetResolver.buildAttachmentSendSpec(
            mail = mail,
            target = target,
            attachmentUri = contentUri.toString(),
        )
        // Read access is granted to each target package before launching. A failed grant is
        // ignored and the launch is still attempted.
        runCatching {
            context.grantUriPermission(
                target.packageName,
                contentUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        // The spec's intent gets FLAG_ACTIVITY_NEW_TASK when started from a non-Activity context,
        // as with the mailto path.
        val send = spec.toIntent(contentUri).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The first target that starts without error ends the loop with a success status. A failed
        // start just moves on to the next target.
        if (tryStart(context, send)) {
            return "已打开邮件撰写页（含图片）发送至 ${mail.toEmail} Opened email compose with image" to false
        }
    }

    // This fallback is reached when no target could be started, or when the resolver returned
    // none. It carries the same recipient, subject, body and stream as the targeted intents.
    val genericSend = Intent(Intent.ACTION_SEND).apply {
        type = mimeType.ifBlank { "image/*" }
        putExtra(Intent.EXTRA_EMAIL, arrayOf(mail.toEmail))
        putExtra(Intent.EXTRA_SUBJECT, mail.subject)
        putExtra(Intent.EXTRA_TEXT, mail.body)
        putExtra(Intent.EXTRA_STREAM, contentUri)
        // Putting the URI in clipData as well as EXTRA_STREAM lets the read-grant flag cover it
        // for whichever app the user picks.
        clipData = ClipData.newRawUri("feedback_attachment", contentUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser repeats the grant flag and adds NEW_TASK when needed, since it is the intent
    // actually started.
    val chooser = Intent.createChooser(genericSend, "发送反馈 Send feedback").apply {
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return try {
        context.startActivity(chooser)
        "未找到邮件客户端，已打开分享面板 Choose an app to send" to false
    } catch (_: ActivityNotFoundException) {
        "未找到可用的邮件客户端 No email app found" to true
    } catch (e: Exception) {
        "无法打开邮件客户端 Cannot open email app: ${e.message ?: e.javaClass.simpleName}" to true
    }
}

/**
 * Builds the send intent for one target: an explicit component when the spec names a class,
 * otherwise package-only so the system picks that app's matching activity.
 */
private fun FeedbackSendIntentSpec.toIntent(streamUri: Uri): Intent =
    Intent(action).apply {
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
        clipData = ClipData.newRawUri(clipLabel, streamUri)
        // The read-grant flag is added only when the spec asks for it. launchImageMail grants read
        // access explicitly for each target in any case.
        if (grantReadUriPermission) {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

/**
 * Only "no such activity" and permission refusals count as a failed start. Any other exception
 * propagates to the caller.
 */
private fun tryStart(context: Context, intent: Intent): Boolean = try {
    context.startActivity(intent)
    true
} catch (_: ActivityNotFoundException) {
    false
} catch (_: SecurityException) {
    false
}

/**
 * Uses the ResolveInfoFlags overload on Android 13 and later and the int overload before. Any
 * exception or unresolved intent gives null.
 */
private fun PackageManager.resolveDefaultActivity(intent: Intent): ResolvedEmailActivity? {
    val info = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
        } else {
            @Suppress("DEPRECATION")
            resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
    }.getOrNull() ?: return null
    return info.toResolvedEmailActivity()
}

/**
 * Same version split as above. Failures give an empty list, and entries without activity info are
 * dropped.
 */
private fun PackageManager.queryActivitiesSafe(intent: Intent, flags: Int): List<ResolvedEmailActivity> =
    runCatching {
        val infos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            queryIntentActivities(intent, flags)
        }
        infos.mapNotNull { it.toResolvedEmailActivity() }
    }.getOrDefault(emptyList())

/**
 * Returns null unless the activity info, its package and its class name are all present.
 */
private fun ResolveInfo.toResolvedEmailActivity(): ResolvedEmailActivity? {
    val ai = activityInfo ?: return null
    val pkg = ai.packageName ?: return null
    val cls = ai.name ?: return null
    return ResolvedEmailActivity(pkg, cls)
}

/**
 * One colour set is shared by all three feedback fields, so they look the same when focused and
 * unfocused.
 */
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

/**
 * Joins the APK name and size, the publish date and a pre-release tag into one dim line. It shows
 * nothing when none of them apply.
 */
@Composable
private fun ReleaseMeta(info: ReleaseInfo) {
    val meta = buildList {
        // An asset whose size is zero or less is listed by name only.
        info.apkAsset?.let { asset ->
            add(asset.name + if (asset.sizeBytes > 0) " · ${mb(asset.sizeBytes)}" else "")
        }
        // Only the first ten characters of publishedAt are shown. Shorter strings are dropped
        // rather than cut.
        info.publishedAt?.takeIf { it.length >= 10 }?.let { add("发布于 " + it.substring(0, 10)) }
        if (info.isPreRelease) add("预发布 pre-release")
    }
    if (meta.isNotEmpty()) {
        Text(meta.joinToString("  ·  "), color = Wa2Colors.TextDim, fontSize = 12.sp)
    }
}

/**
 * Releaseをスクロール領域付きで本文表示（本文が空なら何も表示しない）。
 */
@Composable
private fun ReleaseNotes(info: ReleaseInfo) {
    // The body is trimmed, and a body that is empty or only whitespace hides the whole block.
    val body = info.body.trim()
    if (body.isEmpty()) return
    // The notes scroll on their own within at most 180 dp. The bounded height lets this scroll
    // work inside the dialog's own scrolling column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .heightIn(max = 180.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0x33000000))
            .verticalScroll(rememberScrollState())
            .padding(10.dp),
    ) {
        // The release title is shown as given, above the trimmed body.
        Text(info.title, color = Wa2Colors.Text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Text(
            body,
            color = Wa2Colors.TextDim,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Shared button for both features. The disabled look overrides primary, and clickable(enabled =
 * false) ignores taps. The text stays bold for primary buttons even when disabled.
 */
@Composable
private fun UpdateButton(
    text: String,
    primary: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // The 44 dp minimum height keeps a consistent tap target whatever the label length.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(
                when {
                    !enabled -> Color(0x33202020)
                    primary -> Wa2Colors.Accent
                    else -> Wa2Colors.Button
                },
            )
            .border(
                BorderStroke(1.dp, if (enabled) Wa2Colors.AccentDim else Color(0x33FFFFFF)),
                shape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = when {
                !enabled -> Wa2Colors.TextDim
                primary -> Wa2Colors.Night
                else -> Wa2Colors.Text
            },
            fontSize = 14.sp,
            fontWeight = if (primary) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
