/*
 * Renders the asset-folder setup screen. It lists candidate folders with their status, imports a
 * folder picked through the system folder picker, and offers resume, pause, rescan and a typed
 * custom path. Every action is sent to the AppViewModel, and the screen redraws from
 * vm.candidates, vm.assetRoot, vm.settings and vm.importProgress. The picker result starts an
 * import, the view model updates importProgress, and ImportStatus renders whatever phase it
 * reports. While an import runs, the screen stays on and the import and rescan buttons are
 * disabled.
 */
package com.syvotia.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.AppViewModel
import com.syvotia.android.data.AssetLocator
import com.syvotia.android.data.ImportProgress
import java.util.Locale

@Composable
fun AssetSetupScreen(vm: AppViewModel) {
    // The tree picker returns null when the user backs out, so only a chosen folder starts an
    // import; launch(null) below opens it with no initial location.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) vm.startImport(uri)
    }
    // A null progress, or one whose running flag is not true, counts as idle; this single flag
    // drives keep-screen-on and which buttons are enabled or shown.
    val importing = vm.importProgress?.running == true
    // 复制资源文件期间保持屏幕常亮。
    val view = LocalView.current
    // Keyed on importing, so the effect restarts on each change; onDispose clears the flag on that
    // restart and when the screen leaves composition, so the view never keeps the screen on after
    // this screen is gone.
    DisposableEffect(importing) {
        view.keepScreenOn = importing
        onDispose { view.keepScreenOn = false }
    }
    // remember has no key, so the field is seeded once from the saved path or the fixed fallback;
    // later changes to settings.assetPath do not overwrite what the user has typed.
    val pathState = remember { mutableStateOf(vm.settings.assetPath ?: "/data/local/tmp/wa2") }
    val compact = LocalCompact.current

    // Compact layouts get 16dp side padding instead of 32dp.
    Column(Modifier.fillMaxSize().screenSafePadding().padding(horizontal = if (compact) 16.dp else 32.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("资源文件夹 Asset Folder Setup", color = Wa2Colors.Text, fontSize = 22.sp,
                modifier = Modifier.weight(1f))
            CloseButton { vm.back() }
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Text("复制 PC 版游戏文件夹（含 script.pak / ck-gal.pak / fon.pak 等）。" +
                "Copy your PC WA2 folder (with the CK-GAL patch). adb: adb push WA2/. " +
                AssetLocator.importDir(view.context).absolutePath,
                color = Wa2Colors.TextDim, fontSize = 12.sp)

            SectionTitle("搜索位置 Search locations")
            for (c in vm.candidates) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0x33203050)).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Three states: a valid folder gets a check, an existing but invalid one a
                    // cross, a missing one a dash; only the valid mark is colored.
                    val mark = if (c.valid) "✔" else if (c.exists) "✖" else "—"
                    val markColor = when {
                        c.valid -> Color(0xFF8FE3A0)
                        else -> Wa2Colors.TextDim
                    }
                    Text(mark, color = markColor, fontSize = 18.sp,
                        modifier = Modifier.width(32.dp))
                    Column(Modifier.weight(1f)) {
                        Text(c.label, color = Wa2Colors.Text, fontSize = 14.sp)
                        Text(c.dir.absolutePath, color = Wa2Colors.TextDim, fontSize = 11.sp)
                    }
                    val st = when {
                        // In use means the candidate is valid and its absolute path string equals
                        // the current asset root's; a null root matches no candidate.
                        c.valid && c.dir.absolutePath == vm.assetRoot?.absolutePath -> "使用中 In use"
                        c.valid -> "有效 Valid"
                        c.exists -> "缺少 script.pak"
                        else -> "不存在 Not found"
                    }
                    Text(st, color = Wa2Colors.TextDim, fontSize = 12.sp)
                }
            }

            Spacer(Modifier.height(8.dp))
            // Read once per composition so the resume condition and the status block below use the
            // same snapshot.
            val p = vm.importProgress
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                MenuButton("从文件夹导入 Import folder…", "SAF 选择游戏根目录", enabled = !importing) {
                    launcher.launch(null)
                }
                // 非运行中、上次有 SAF 源、未标记完成时可继续导入。
                if (!importing && vm.settings.importTreeUri != null && p?.phase != ImportProgress.Phase.DONE) {
                    MenuButton("继续导入 Resume import", "跳过已复制文件") {
                        vm.resumeImport()
                    }
                }
                if (importing) {
                    MenuButton("暂停 Pause", "可稍后继续") {
                        // Pausing is done through cancelImport; ImportStatus likewise shows the
                        // CANCELLED phase as paused.
                        vm.cancelImport()
                    }
                }
                MenuButton("重新扫描 Rescan", enabled = !importing) {
                    vm.rescanAssets()
                }
            }
            // 有导入状态时显示进度区。
            if (p != null) ImportStatus(p)

            SectionTitle("自定义路径 Custom path")
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = pathState.value,
                    onValueChange = { pathState.value = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                )
                Spacer(Modifier.width(12.dp))
                // The typed text goes to useCustomPath as is; nothing here trims or checks it.
                MenuButton("使用 Use", onClick = { vm.useCustomPath(pathState.value) })
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun ImportStatus(p: ImportProgress) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // COPYING shows filesDone + 1 so the file in progress is counted: 0 done of 120 reads
        // 1/120. Bytes are divided by 1e9, so 2,500,000,000 bytes shows 2.50 GB; Locale.ROOT keeps
        // a dot as the decimal separator on any device locale.
        val t = when (p.phase) {
            ImportProgress.Phase.SCANNING -> "扫描中… Scanning…"
            ImportProgress.Phase.COPYING ->
                "复制中 Copying %d/%d  %.2f / %.2f GB".format(Locale.ROOT,
                    p.filesDone + 1, p.filesTotal, p.bytesDone / 1e9, p.bytesTotal / 1e9)
            ImportProgress.Phase.DONE -> "完成 Done (%d files, %.2f GB)".format(Locale.ROOT, p.filesTotal, p.bytesTotal / 1e9)
            ImportProgress.Phase.FAILED -> "失败 Failed"
            ImportProgress.Phase.CANCELLED -> "已暂停 Paused"
        }
        Text(t, color = Wa2Colors.Text, fontSize = 14.sp)
        // 扫描阶段用不定进度动画；其他阶段用确定进度。
        if (p.phase == ImportProgress.Phase.SCANNING) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                color = Wa2Colors.Accent)
        } else {
            // Every phase except SCANNING, including DONE, FAILED and CANCELLED, gets the
            // determinate bar, read from p.fraction through the lambda.
            LinearProgressIndicator(
                progress = { p.fraction },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                color = Wa2Colors.Accent)
        }
        // The current file line appears only when non-empty; a non-null message follows in its own
        // color.
        if (p.current.isNotEmpty()) Text(p.current, color = Wa2Colors.TextDim, fontSize = 11.sp)
        p.message?.let { Text(it, color = Color(0xFFFFB0A0), fontSize = 12.sp) }
    }
}
