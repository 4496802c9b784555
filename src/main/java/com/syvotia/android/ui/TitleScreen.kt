/*
 * Draws the title menu: a gradient backdrop holding a hero block (title, version, pills and asset
 * status) and a set of menu buttons. In compact mode these form one scrolling column; otherwise
 * they sit side by side. TitleScreen picks the layout from LocalCompact and the available width,
 * then hands the view model to TitleHero and TitleButtons, whose taps call its navigation,
 * game-start and settings methods. Buttons that need game assets stay disabled until vm.assetRoot
 * is set. The screen also hosts the update and feedback dialogs, and the update dialog can hand
 * off to the feedback one.
 */
package com.syvotia.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvotia.android.AppViewModel
import com.syvotia.android.Screen
import com.syvotia.android.update.UpdateState

@Composable
fun TitleScreen(vm: AppViewModel, onNotebook: (() -> Unit)? = null) {
    // ready is true exactly when assetRoot is non-null; it gates the play, load and gallery
    // buttons and picks which asset-status text the hero shows.
    val ready = vm.assetRoot != null
    // Feedback dialog is hosted on the title screen.
    var showFeedbackDialog by rememberSaveable { mutableStateOf(false) }
    // BoxWithConstraints supplies maxWidth for the narrow check, and as a Box it lets the dialogs
    // declared after the layout draw on top of it.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1B2744), Wa2Colors.Night, Color(0xFF05070D))))
    ) {
        if (LocalCompact.current) {
            // Compact: hero on top (left-aligned), buttons below, whole
            // thing scrolls.
            val narrow = maxWidth < 480.dp
            // The hero is always given narrow = true here, for the smaller title font, while the
            // buttons use the width check: a 400dp-wide screen stacks each button pair, but a
            // 600dp compact screen keeps the pairs side by side.
            Column(
                Modifier.fillMaxSize().screenSafePadding().verticalScroll(rememberScrollState()).padding(16.dp)
            ) {
                TitleHero(vm, ready, onNotebook, narrow = true)
                Spacer(Modifier.height(16.dp))
                TitleButtons(vm, ready, narrow, Modifier.fillMaxWidth())
            }
        } else {
            // The hero takes all width left over through weight(1f), and the buttons get a fixed
            // 360dp column that is never stacked.
            Row(
                Modifier.fillMaxSize().screenSafePadding().padding(horizontal = 32.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f).padding(end = 16.dp)) { TitleHero(vm, ready, onNotebook, narrow = false) }
                TitleButtons(
                    vm, ready, narrow = false,
                    // 自身滚动：矮窗口中底部按钮仍能滑入可视区，不被切断。
                    Modifier.width(360.dp).fillMaxHeight().verticalScroll(rememberScrollState())
                )
            }
        }

        // Update dialog first in this Box, so the feedback dialog
        // declared below draws above it.
        if (vm.update.dialogOpen) {
            // Choosing feedback closes the update dialog before raising the feedback flag, so the
            // two are not open at once from this path.
            UpdateDialog(
                vm.update,
                onDismiss = { vm.update.dialogOpen = false },
                onOpenFeedback = { vm.update.dialogOpen = false; showFeedbackDialog = true }
            )
            // BackHandler is only composed while the update dialog is open, so Back then closes
            // the dialog instead of leaving the screen.
            BackHandler(onBack = { vm.update.dialogOpen = false })
        }
        // showFeedbackDialog is held with rememberSaveable, so an open feedback dialog survives
        // recreation such as the orientation toggle below.
        if (showFeedbackDialog) {
            AgentFeedbackDialog(
                settings = vm.settings,
                onChange = remember(vm) { TitleScreenSettingsUpdater(vm) },
                onDismiss = { showFeedbackDialog = false },
                version = vm.update.currentVersion
            )
        }
    }
}

@Composable
private fun TitleHero(vm: AppViewModel, ready: Boolean, onNotebook: (() -> Unit)?, narrow: Boolean) {
    // The current orientation drives both the toggle pill's label and the value handed to toggle.
    val isPortrait = LocalIsPortrait.current
    Text("WHITE ALBUM 2", color = Wa2Colors.Text, fontSize = if (narrow) 30.sp else 40.sp,
        fontWeight = FontWeight.Light, letterSpacing = if (narrow) 4.sp else 6.sp)
    Text("白色相簿2  ·  ホワイトアルバム2  ·  v${vm.update.currentVersion}", color = Wa2Colors.Accent, fontSize = 18.sp)
    Spacer(Modifier.height(10.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Opens the update dialog; starts a check when idle or after an error.
        Box(Modifier.align(Alignment.CenterVertically)) {
            // A check starts only from Idle or Error, so reopening the dialog during a check, or
            // after it has finished, shows the existing state without starting another one.
            UpdatePill(vm.update, onClick = {
                vm.update.dialogOpen = true
                if (vm.update.state is UpdateState.Idle || vm.update.state is UpdateState.Error) vm.update.checkForUpdates()
            })
        }
        // With onNotebook null the pill is still shown and clickable, but a tap does nothing.
        TitlePill("📒 学习记录 Notebook", Modifier.align(Alignment.CenterVertically)) { onNotebook?.invoke() }
        // One-tap landscape/portrait toggle; the label names the orientation it switches to.
        TitlePill(if (isPortrait) "⟳ 横屏 Landscape" else "⟳ 竖屏 Portrait", Modifier.align(Alignment.CenterVertically)) {
            // The new orientation comes from toggle, given the on-screen orientation, and is
            // written through the view model's settings update as a copy of the current settings.
            vm.updateSettings { s -> s.copy(orientation = s.orientation.toggle(isPortrait)) }
        }
    }
    Spacer(Modifier.height(12.dp))
    // The missing-assets message spans two lines. In narrow mode maxLines is 2 with an ellipsis,
    // so a long asset path is cut short; wide mode shows it in full.
    val assets = if (ready) "资源 Assets: ${vm.assetRoot?.absolutePath}"
                 else "未找到游戏资源 — 请先设置资源文件夹\nGame assets not found — open Asset Folder Setup"
    Text(assets, color = if (ready) Wa2Colors.TextDim else Color(0xFFFFB0A0),
        fontSize = 12.sp, maxLines = if (narrow) 2 else Int.MAX_VALUE,
        overflow = if (narrow) TextOverflow.Ellipsis else TextOverflow.Clip)
}

/** Small title-hero pill. */
@Composable
private fun TitlePill(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A 19dp corner radius is half the 38dp minimum height, so a single-line pill reads as a
    // capsule.
    val shape = RoundedCornerShape(19.dp)
    Box(
        modifier
            .heightIn(min = 38.dp)
            .clip(shape)
            .background(Color(0x66203A60))
            .border(1.dp, Wa2Colors.Accent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = Wa2Colors.Accent, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
}

@Composable
private fun TitleButtons(vm: AppViewModel, ready: Boolean, narrow: Boolean, modifier: Modifier) {
    // CenterVertically inside spacedBy centres the buttons when the column is taller than its
    // content, as in the wide layout's fillMaxHeight column. The primary Continue button appears
    // only when latestContinuable is non-null, and it is still gated by ready.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically)) {
        // 继续 / Continue — one tap to the most recent continuable save.
        vm.latestContinuable?.let { last ->
            TitleButton("继续 Continue",
                "最近: ${sceneLabel(last.scene)} · ${relativeTimeText(last.timestamp)}",
                ready, primary = true, modifier = Modifier.fillMaxWidth()
            ) { vm.continueLatest() }
        }
        // Each TitleRow pairs two buttons, and passing narrow as stacked puts them one under the
        // other on thin screens.
        TitleRow(narrow,
            { m -> TitleButton("序章 IC", "はじめから 1001", enabled = ready, modifier = m) { vm.startGame("1001") } },
            { m -> TitleButton("终章 CC", "はじめから 2001", enabled = ready, modifier = m) { vm.startGame("2001") } },
        )
        TitleRow(narrow,
            { m -> TitleButton("读取进度 Load", "ロード", ready, modifier = m) { vm.navigate(Screen.Load) } },
            { m -> TitleButton("场景回想 Scene Replay", "回想モード", ready, modifier = m) { vm.navigate(Screen.SceneReplay) } },
        )
        TitleRow(narrow,
            { m -> TitleButton("CG 鉴赏 Gallery", "CG モード", ready, modifier = m) { vm.navigate(Screen.Gallery) } },
            { m -> TitleButton("音乐鉴赏 BGM", "音楽モード", ready, modifier = m) { vm.navigate(Screen.BgmGallery) } },
        )
        // Config and Assets omit ready and fall back to enabled = true, so both stay reachable
        // when no assets have been found.
        TitleRow(narrow,
            { m -> TitleButton("设置 Config", "コンフィグ", modifier = m) { vm.openConfig(ConfigCategory.ALL) } },
            { m -> TitleButton("资源文件夹 Assets", "素材フォルダ設定", modifier = m) { vm.navigate(Screen.Assets) } },
        )
    }
}

@Composable
private fun TitleRow(
    stacked: Boolean,
    first: @Composable (Modifier) -> Unit,
    second: @Composable (Modifier) -> Unit,
) {
    // When stacked, both children are emitted straight into the caller's Column and pick up its
    // 8dp spacing. Otherwise weight(1f) splits the row evenly: in a 360dp column each button gets
    // (360 − 8) / 2 = 176dp.
    if (stacked) {
        first(Modifier.fillMaxWidth())
        second(Modifier.fillMaxWidth())
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            first(Modifier.weight(1f))
            second(Modifier.weight(1f))
        }
    }
}

/** Menu button with a centred single-line title and optional subtitle. */
@Composable
private fun TitleButton(
    title: String,
    subtitle: String?,
    enabled: Boolean = true,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(10.dp)
    // The disabled check comes first, so a disabled primary button still gets the dim colours.
    // Primary itself only adds the 1.5dp border and the 18sp title.
    val border = when {
        !enabled -> Color(0x33FFFFFF)
        primary  -> Wa2Colors.Accent
        else     -> Wa2Colors.AccentDim
    }
    val bg = when {
        !enabled -> Color(0x33202030)
        primary  -> Color(0x99203A60)
        else     -> Wa2Colors.Button
    }
    // The padding comes after clickable, so the whole clipped shape, at least 48dp high, takes
    // taps. When enabled is false, clickable ignores them.
    Column(
        modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(bg)
            .border(BorderStroke(if (primary) 1.5.dp else 1.dp, border), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = if (enabled) Wa2Colors.Text else Wa2Colors.TextDim,
            fontSize = if (primary) 18.sp else 14.sp, fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null subtitle drops the second line, leaving the title centred alone.
        if (subtitle != null)
            Text(subtitle, color = Wa2Colors.TextDim, fontSize = 11.sp, textAlign = TextAlign.Center,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
