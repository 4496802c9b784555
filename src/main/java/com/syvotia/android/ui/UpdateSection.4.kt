package com.syvotia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syvotia.android.update.UpdateController
import com.syvotia.android.update.UpdateState
import com.syvotia.core.update.ReleaseInfo
import kotlin.math.roundToInt

private val UPDATE_ERR = Color(0xFFFFB0A0)
private val UPDATE_OK = Color(0xFF8FD3A8)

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
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the effect is disposed and rerun when the owner changes.
    // The helper receives the effect scope and must return its onDispose result.
    DisposableEffect(lifecycleOwner) {
        updateStatusBlockEffect(lifecycleOwner, update, context, this)
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    ) {
        when (val s = update.state) {
            UpdateState.Idle -> {
                // In compact mode the idle state renders nothing at all.
                if (!compact) {
                    Text("点击「检查更新」从 GitHub 获取最新版本\nTap Check to look for a newer release", color = Wa2Colors.TextDim, fontSize = 13.sp)
                    FlowRow(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) { UpdateButton("检查更新 Check", primary = true, outlined = false, onClick = { update.checkForUpdates() }) }
                }
            }

            UpdateState.Checking -> {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    color = Wa2Colors.Accent,
                    trackColor = Wa2Colors.Button,
                )
                Text("正在检查更新… Checking for updates", color = Wa2Colors.TextDim, fontSize = 13.sp)
                FlowRow(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Checking is cancelled through the same call as a download.
                    UpdateButton("取消 Cancel", primary = false, outlined = false, onClick = { update.cancelDownload() })
                }
            }

            is UpdateState.UpToDate -> {
                Text("✓ 已是最新版本 v${update.currentVersion} Up to date", color = UPDATE_OK, fontSize = 14.sp)
                Text("最新发布 Latest release: ${s.latest.tagName}", color = Wa2Colors.TextDim, fontSize = 12.sp)
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    UpdateButton("重新检查 Check again", primary = false, outlined = false, onClick = { update.checkForUpdates() })
                    UpdateButton("浏览器打开 GitHub", primary = false, outlined = false, onClick = { update.openInBrowser(context) })
                }
            }

            is UpdateState.Available -> {
                Text("发现新版本 New version: v${s.latest.version}", color = Wa2Colors.Accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                ReleaseMeta(s.latest)
                if (!compact) ReleaseNotes(s.latest)
                // Without an APK asset, the download-and-install button is hidden and only the
                // browser route remains.
                if (s.latest.apkAsset == null) {
                    Text("该版本没有 APK 附件 This release has no APK", color = UPDATE_ERR, fontSize = 13.sp)
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (s.latest.apkAsset != null) {
                        val label = if (compact) "下载并安装 Download & Install" else "立即下载并安装 Download & Install"
                        UpdateButton(label, primary = true, outlined = false, onClick = { update.downloadUpdate(context) })
                    }
                    UpdateButton("浏览器下载 Open in browser", primary = false, outlined = false, onClick = { update.openInBrowser(context) })
                    // The dismiss button appears only in this state and only when a callback was
                    // supplied.
                    if (onDismiss != null) UpdateButton("取消 Later", primary = false, outlined = false, onClick = onDismiss)
                }
            }

            is UpdateState.Downloading -> {
                // A null fraction means progress is unknown. In that case the bar is indeterminate
                // and the percentage text below is omitted.
                if (s.fraction != null) {
                    LinearProgressIndicator(
                        progress = { s.fraction },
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
                val downloadedMb = mb(s.downloadedBytes)
                // A total of zero or less is treated as unknown, so only the downloaded size is
                // shown.
                val total = if (s.totalBytes > 0) " / ${mb(s.totalBytes)}" else ""
                // For example, a fraction of 0.423 becomes " · 42%".
                val pct = s.fraction?.let { " · ${(it * 100).roundToInt()}%" } ?: ""
                Text(
                    "下载 v${s.latest.version} · $downloadedMb$total$pct",
                    color = Wa2Colors.Text, fontSize = 13.sp,
                )
                FlowRow(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    UpdateButton("取消下载 Cancel", primary = false, outlined = false, onClick = { update.cancelDownload() })
                }
            }

            is UpdateState.Downloaded -> {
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
                    // Install is always offered here. Re-download needs an APK asset, so without
                    // one a new check is offered instead.
                    UpdateButton("重新安装 Install", primary = true, outlined = false, onClick = { update.installApk(context) })
                    if (s.latest.apkAsset != null) {
                        UpdateButton("重新下载 Re-download", primary = false, outlined = false, onClick = { update.downloadUpdate(context) })
                    } else {
                        UpdateButton("检查更新 Check", primary = false, outlined = false, onClick = { update.checkForUpdates() })
                    }
                }
            }

            is UpdateState.Error -> {
                Text("✗ ${s.message}", color = UPDATE_ERR, fontSize = 13.sp)
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    UpdateButton(
                        "重试 Retry",
                        primary = true,
                        outlined = false,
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
                    UpdateButton("浏览器打开 GitHub", primary = false, outlined = false, onClick = { update.openInBrowser(context) })
                }
            }
        }
    }
}

@Composable
private fun ReleaseMeta(r: ReleaseInfo) {
    val sub = buildString {
        append("发布 Release: ").append(r.tagName)
        // A null or blank publish time is left out rather than shown empty.
        if (!r.publishedAt.isNullOrBlank()) append(" · ").append(r.publishedAt)
        r.apkAsset?.let { append(" · APK ${mb(it.size)}") }
    }
    Text(sub, color = Wa2Colors.TextDim, fontSize = 12.sp)
}

/** Release 说明（body）可能很长：限制高度 + 可滚动。 */
@Composable
private fun ReleaseNotes(r: ReleaseInfo) {
    // The summary and changelog are joined by a blank line, and the changelog part is skipped when
    // blank. If both are blank, nothing is rendered, not even the heading.
    val notes = (r.summary + if (r.changelog.isNotBlank()) "\n\n" + r.changelog else "").trim()
    if (notes.isBlank()) return
    val scroll = rememberScrollState()
    Text("更新说明 Release notes:", color = Wa2Colors.TextDim, fontSize = 12.sp)
    Text(
        text = notes,
        color = Wa2Colors.Text,
        fontSize = 13.sp,
        modifier = Modifier.padding(vertical = 4.dp).fillMaxWidth().heightIn(max = 240.dp).verticalScroll(scroll),
    )
}

/**
 * Sizes use binary megabytes. Zero or negative input always yields "0 MB".
 */
private fun mb(bytes: Long): String {
    if (bytes <= 0L) return "0 MB"
    val mb = bytes.toDouble() / (1024.0 * 1024.0)
    // Below 10 MB one decimal is kept, so 5,242,880 bytes gives "5.0 MB". At or above 10 MB the
    // value is rounded to a whole number, so 15,728,640 bytes gives "15 MB". String.format uses
    // the default locale, so the decimal separator can be a comma.
    return if (mb < 10.0) "%.1f MB".format(mb) else "${mb.roundToInt()} MB"
}
