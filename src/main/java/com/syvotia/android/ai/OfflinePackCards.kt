/*
 * Renders the offline AI pack UI in Jetpack Compose from the state held by AiPackController. Both
 * public cards read packs.state once per composition. They branch on its AiPackState variant
 * twice: first for status text, then, in a FlowRow, for buttons that only forward to controller
 * actions (download, checkUpdate, cancel, delete). The text helpers format sizes through
 * AiPackController.mb and are shared by both cards and PackProgress. The settings card also keeps
 * a local flag so deletion takes two taps, while the offer card draws nothing once a pack is
 * installed.
 */
package com.syvotia.android.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.ui.MenuButton
import com.syvotia.android.ui.Wa2Colors
import com.syvotia.android.ui.LocalCompact

/**
 * Colors are ARGB, so PACK_CARD's 0x33 alpha makes the card fill roughly 20% opaque over whatever
 * lies behind it.
 */
private val PACK_GREEN = Color(0xFF8FD3A8)
private val PACK_RED = Color(0xFFFF8A80)
private val PACK_CARD = Color(0x33203050)

/** Coverage summary line: scene count, line count and pack size. */
fun packCoverageText(s: AiPackState.Installed): String =
    "覆盖 ${s.stats.sceneCount} 幕 · ${s.stats.occurrenceCount} 句 · ${AiPackController.mb(s.stats.fileBytes)} MB"

/** Download-progress line. Total known → include percent. */
fun packProgressText(done: Long, total: Long): String =
    if (total > 0) {
        // Integer division truncates: 3,500,000 of 10,000,000 bytes gives 35. coerceIn pins the
        // result to 100 if done ever exceeds total. The total > 0 guard keeps a zero or unknown
        // total out of the division.
        val percent = ((done * 100) / total).coerceIn(0, 100)
        "已下载 ${AiPackController.mb(done)} / ${AiPackController.mb(total)} MB ($percent%)"
    } else {
        "已下载 ${AiPackController.mb(done)} MB"
    }

@Composable
private fun PackProgress(downloading: AiPackState.Downloading) {
    // The nullable fraction is copied into a local val so the null check smart-casts it and the
    // progress lambda captures the same value.
    val fraction = downloading.fraction
    if (fraction != null) {
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier.fillMaxWidth(),
            color = Wa2Colors.Accent,
            trackColor = Wa2Colors.AccentDim.copy(alpha = 0.3f)
        )
    } else {
        // With no fraction known, the bar is indeterminate and only the byte count below it shows
        // progress.
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = Wa2Colors.Accent,
            trackColor = Wa2Colors.AccentDim.copy(alpha = 0.3f)
        )
    }
    // This label is shown in both modes; packProgressText drops the percent itself when totalBytes
    // is not positive.
    Text(
        text = packProgressText(downloading.downloadedBytes, downloading.totalBytes),
        color = Wa2Colors.TextDim,
        fontSize = 12.sp
    )
}

/**
 * Full offline-pack management card: status, coverage stats,
 * download/progress, update check, and delete.
 */
@Composable
fun OfflinePackSettingsCard(packs: AiPackController) {
    // compact is read from the composition local and passed to every MenuButton so buttons match
    // the current layout density.
    val compact = LocalCompact.current
    val state = packs.state
    // The delete-confirmation flag is remembered only for as long as this card stays in the
    // composition; it starts false again when the card is recreated.
    var confirmDelete by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // The first padding is an outer 6dp margin applied before clip and background. The final 12dp
    // is inner padding inside the border. The border turns green only for the Installed state.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(shape)
            .background(PACK_CARD)
            .border(1.dp, if (state is AiPackState.Installed) PACK_GREEN.copy(alpha = 0.6f) else Wa2Colors.AccentDim, shape)
            .padding(12.dp)
    ) {
        Text(
            text = "📦 全剧本离线 AI 解读包 Offline AI Pack",
            color = Wa2Colors.Text, fontSize = 16.sp, fontWeight = FontWeight.Medium
        )
        when (state) {
            is AiPackState.Installed -> {
                Text(
                    text = "✓ 已安装离线解读包",
                    color = PACK_GREEN, fontSize = 14.sp, fontWeight = FontWeight.Medium
                )
                Text(packCoverageText(state), color = Wa2Colors.TextDim, fontSize = 12.sp)
                Text(
                    text = "无需 API Key：✨ AI 解析、点词、生词本与原声跟读均可离线使用。已配置 API Key 时 ↻ 可在线重新生成。",
                    color = Wa2Colors.TextDim, fontSize = 12.sp
                )
                // updateInfo is copied to a local so the null check smart-casts it for the size
                // read.
                val update = state.updateInfo
                if (update != null) {
                    // A size of zero or below is treated as unknown, so the note collapses to
                    // nothing instead of showing "0 MB".
                    val sizeNote = if (update.sizeBytes > 0)
                        "（${AiPackController.mb(update.sizeBytes)} MB）" else ""
                    Text("发现新版本数据包$sizeNote", color = Wa2Colors.Accent, fontSize = 13.sp)
                }
                // "Up to date" needs both a finished check and no update found; before any check,
                // neither line appears.
                if (state.checked && state.updateInfo == null) {
                    Text("已是最新数据包 Up to date", color = Wa2Colors.TextDim, fontSize = 12.sp)
                }
            }
            is AiPackState.Downloading -> {
                Text("正在下载离线解读包… Downloading", color = Wa2Colors.Accent, fontSize = 14.sp)
                PackProgress(state)
            }
            AiPackState.Checking -> {
                Text("正在检查数据包… Checking…", color = Wa2Colors.TextDim, fontSize = 13.sp)
            }
            is AiPackState.Error -> {
                Text("✗ ${state.message}", color = PACK_RED, fontSize = 13.sp)
                // Retained bytes are only mentioned when there is something to resume; 0 hides the
                // line.
                if (state.resumableBytes > 0) {
                    Text(
                        "已保留 ${AiPackController.mb(state.resumableBytes)} MB，重试将断点续传",
                        color = Wa2Colors.TextDim, fontSize = 12.sp
                    )
                }
                // An error can carry the pack that was installed before. Its coverage is shown so
                // the user knows offline data is still in use.
                state.previousInstalled?.let { prev ->
                    Text(
                        "✓ 仍在使用已安装的离线包 · ${packCoverageText(prev)}",
                        color = PACK_GREEN, fontSize = 12.sp
                    )
                }
            }
            AiPackState.NotInstalled, is AiPackState.Available -> {
                Text(
                    "一键下载全剧本 AI 逐句精讲数据包，无需配置 API Key 即可全程离线使用 ✨ AI 解析、点词、生词本与原声跟读",
                    color = Wa2Colors.TextDim, fontSize = 12.sp
                )
                (state as? AiPackState.Available)?.info?.sizeBytes?.takeIf { it > 0 }?.let { size ->
                    Text("数据包大小 ${AiPackController.mb(size)} MB", color = Wa2Colors.TextDim, fontSize = 12.sp)
                }
                // partialBytes comes from the controller, not the state, so leftover download data
                // is reported for both NotInstalled and Available.
                if (packs.partialBytes > 0) {
                    Text(
                        "已下载 ${AiPackController.mb(packs.partialBytes)} MB，可继续下载",
                        color = Wa2Colors.TextDim, fontSize = 12.sp
                    )
                }
            }
        }

        // FlowRow wraps the buttons onto extra rows when they do not fit the card width.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            when (state) {
                is AiPackState.Installed -> {
                    // The update button appears only when a check has found newer data; it reuses
                    // download().
                    if (state.updateInfo != null) {
                        MenuButton("⬇ 更新数据包 Update", onClick = { packs.download() }, compact = compact)
                    }
                    MenuButton("检查数据包更新", onClick = { packs.checkUpdate() }, compact = compact)
                    // Deletion is two-step: the first tap only flips the flag, which swaps this
                    // button for confirm and cancel buttons.
                    if (!confirmDelete) {
                        MenuButton("删除离线包", onClick = { confirmDelete = true }, compact = compact)
                    } else {
                        // The second argument shows the space that will be freed. The flag is
                        // reset before delete() so a later Installed state starts without the
                        // confirm buttons.
                        MenuButton(
                            "确认删除 Delete",
                            "释放 ${AiPackController.mb(state.stats.fileBytes)} MB",
                            onClick = { confirmDelete = false; packs.delete() }, compact = compact
                        )
                        MenuButton("取消 Cancel", onClick = { confirmDelete = false }, compact = compact)
                    }
                }
                is AiPackState.Downloading -> {
                    // Downloading and Checking both get the same cancel action.
                    MenuButton("取消 Cancel", onClick = { packs.cancel() }, compact = compact)
                }
                AiPackState.Checking -> {
                    MenuButton("取消 Cancel", onClick = { packs.cancel() }, compact = compact)
                }
                is AiPackState.Error -> {
                    // Retry calls download() just as a first download does; whether it resumes is
                    // up to the controller.
                    MenuButton("重试下载 Retry", onClick = { packs.download() }, compact = compact)
                }
                AiPackState.NotInstalled, is AiPackState.Available -> {
                    // The label changes to "continue" when partial bytes exist, but the action is
                    // the same download() call.
                    val label = if (packs.partialBytes > 0) "⬇ 继续下载离线解读包" else "⬇ 一键下载离线解读包"
                    MenuButton(label, onClick = { packs.download() }, compact = compact)
                }
            }
        }
    }
}

/**
 * Compact offer card with the same one-click download + progress
 * affordances. Renders nothing once the pack is installed.
 */
@Composable
fun OfflinePackOfferCard(packs: AiPackController) {
    val state = packs.state
    // Returning early from a Unit composable emits nothing, so the offer card disappears once a
    // pack is installed.
    if (state is AiPackState.Installed) return
    val compact = LocalCompact.current
    val shape = RoundedCornerShape(12.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(PACK_CARD)
            .border(1.dp, Wa2Colors.Accent.copy(alpha = 0.6f), shape)
            .padding(12.dp)
    ) {
        Text(
            "📦 离线 AI 解读包一键下载",
            color = Wa2Colors.Text, fontSize = 15.sp, fontWeight = FontWeight.Medium
        )
        Text(
            "全剧本逐句 AI 精讲，下载后无需 API Key、无需联网即可直接查看这句的完整解析。",
            color = Wa2Colors.TextDim, fontSize = 12.sp
        )
        // NotInstalled and Available fall to else and show no extra status; Installed cannot reach
        // this point.
        when (state) {
            is AiPackState.Downloading -> PackProgress(state)
            is AiPackState.Error -> {
                Text("✗ ${state.message}", color = PACK_RED, fontSize = 12.sp)
                if (state.resumableBytes > 0) {
                    Text(
                        "已保留 ${AiPackController.mb(state.resumableBytes)} MB，重试将断点续传",
                        color = Wa2Colors.TextDim, fontSize = 12.sp
                    )
                }
            }
            AiPackState.Checking -> {
                Text("正在检查数据包… Checking…", color = Wa2Colors.TextDim, fontSize = 12.sp)
            }
            else -> Unit
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            when (state) {
                is AiPackState.Downloading, AiPackState.Checking -> {
                    MenuButton("取消 Cancel", onClick = { packs.cancel() }, compact = compact)
                }
                is AiPackState.Error -> {
                    MenuButton("重试下载 Retry", onClick = { packs.download() }, compact = compact)
                }
                else -> {
                    // Unlike the settings card, this label does not change when a partial download
                    // exists.
                    MenuButton(
                        "⬇ 一键下载全剧本离线包（免 API Key）",
                        onClick = { packs.download() }, compact = compact
                    )
                }
            }
        }
    }
}
