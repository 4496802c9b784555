/*
 * Draws the in-game overlays in Jetpack Compose: the choice cards, the backlog list, the pause
 * menu with its quick settings, and the chip used for its toggles. Choice text is painted through
 * a TextPainter on a Canvas rather than with Text, so parts builds a list of Part entries for the
 * chosen display language and BilingualText measures and then paints them in order. Settings are
 * never changed here directly: each control hands a Settings-to-Settings transform to
 * onUpdateSettings, and every navigation step is a callback. GameMenu becomes a pull-to-dismiss
 * bottom sheet in portrait and a centered card otherwise, reading orientation, compactness and
 * insets from composition locals.
 */
package com.syvotia.android.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.toArgb

import com.syvotia.android.bridge.TextPainter
import com.syvotia.android.data.DisplayLang
import com.syvotia.android.data.OrientationMode
import com.syvotia.android.data.Settings
import com.syvotia.android.ui.CloseButton
import com.syvotia.android.ui.DragHandle
import com.syvotia.android.ui.LocalCompact
import com.syvotia.android.ui.LocalIsPortrait
import com.syvotia.android.ui.LocalScreenInsets
import com.syvotia.android.ui.MenuButton
import com.syvotia.android.ui.PullDismissLogic
import com.syvotia.android.ui.Segmented
import com.syvotia.android.ui.Wa2Colors
import com.syvotia.android.ui.pullDismissHandle
import com.syvotia.android.ui.pullDismissSheet
import com.syvotia.android.ui.rememberPullDismissState
import com.syvotia.android.ui.screenSafePadding
import com.syvotia.android.ui.sceneLabel
import com.syvotia.core.engine.ChoiceOption
import com.syvotia.core.engine.DialogueLine
import com.syvotia.core.engine.LineRef
import com.syvotia.core.text.RichText
import com.syvotia.core.text.TextLang
import com.syvotia.core.text.TextScale

import kotlinx.coroutines.launch

/**
 * Shared by GameMenu: MENU_SCRIM fills the screen behind the menu, and MENU_CARD is the card
 * background in both orientations.
 */
private val MENU_SCRIM = Color(0xCC_05_0A_16)
private val MENU_CARD = Color(0xE6_0D_16_28)

// Main line first; in bilingual mode the Japanese line follows in the smaller, dimmer style.
private fun parts(jp: RichText, cn: RichText?, lang: DisplayLang, mainPx: Float, subPx: Float): List<Part> {
    // An empty Chinese line counts as missing, so the result falls back to Japanese alone even
    // when CN or BOTH is chosen.
    val cnText = cn?.takeUnless { it.isEmpty }
    val mainColor = Wa2Colors.Text.toArgb()
    val subColor = Color(0xFF_B8_C6_DD).toArgb()
    // Cases: JP, or no Chinese text, gives one Japanese part at mainPx; CN gives one Chinese part
    // at mainPx; BOTH with Chinese gives Chinese at mainPx, then Japanese at subPx. The first part
    // always uses the Wa2Colors.Text colour, and the second, when present, uses the dimmer fixed
    // colour.
    return when {
        lang == DisplayLang.JP || cnText == null -> listOf(Part(jp, TextLang.JP, mainPx, mainColor))
        lang == DisplayLang.CN -> listOf(Part(cnText, TextLang.CN, mainPx, mainColor))
        else -> listOf(Part(cnText, TextLang.CN, mainPx, mainColor), Part(jp, TextLang.JP, subPx, subColor))
    }
}

/**
 * Stacks the given parts vertically with spacing between neighbours, and sizes itself to the
 * measured height so the Canvas takes only the room the text needs.
 */
@Composable
private fun BilingualText(
    painter: TextPainter,
    list: List<Part>,
    width: Float,
    spacing: Float,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The height is measured before drawing because a Canvas cannot size itself from what it
    // paints, and it is recomputed only when list or width change. Example: parts measuring 40px
    // and 30px with spacing 6px give 40 + (30 + 6) = 76px.
    val heightPx = remember(list, width) {
        list.mapIndexed { i, p -> painter.measureHeight(p.rich, p.lang, width, p.sizePx) + if (i > 0) spacing else 0f }
            .sum()
    }
    // The px height is converted to dp for the modifier, and the same width value is passed to
    // measureHeight above and to draw below.
    Canvas(modifier.height(with(density) { heightPx.toDp() }).fillMaxWidth()) {
        var y = 0f
        list.forEachIndexed { i, p ->
            if (i > 0) y += spacing
            // draw returns the height it used, which moves y down so the next part starts below
            // it. Spacing is added only before parts after the first, which matches the
            // measurement.
            y += painter.draw(drawContext.canvas.nativeCanvas, p.rich, p.lang, 0f, y, width, p.sizePx, p.color, Int.MAX_VALUE)
        }
    }
}

// ── Choice overlay ──────────────────────────────────────────────────────────────

/**
 * @param cardWidth Fixed card width, capped at the available width; the cards then sit at the bottom.
 *   When null they take 78% of the width and are centered.
 * @param scaleOverride Explicit text scale; when null it is [screenWidth] / 720 × [uiScale].
 */
@Composable
fun ChoiceCards(
    painter: TextPainter,
    choices: List<ChoiceOption>,
    lang: DisplayLang,
    screenWidth: Float,
    uiScale: Float,
    onChoose: (Int) -> Unit,
    modifier: Modifier,
    cardWidth: Dp? = null,
    scaleOverride: Float? = null,
) {
    // Text sizes are defined against a 720px-wide reference. With screenWidth 1080 and uiScale 1.0
    // the scale is 1.5, giving 42px main text, 31.5px secondary text and 6px between them.
    // scaleOverride replaces the whole product, uiScale included.
    val baseScale = screenWidth / 720f
    val scale = scaleOverride ?: (baseScale * uiScale)
    // BoxWithConstraints is needed for maxWidth, which bounds the card width below. The
    // translucent background covers the whole modifier area behind the cards.
    BoxWithConstraints(
        modifier = modifier.background(Color(0x55_00_00_00)),
        contentAlignment = if (cardWidth != null) Alignment.BottomCenter else Alignment.Center,
    ) {
        val density = LocalDensity.current
        // Example: a cardWidth of 600dp in a 400dp-wide box gives 400dp; with no cardWidth, the
        // same box gives 312dp.
        val cardW = cardWidth?.let { minOf(it, maxWidth) } ?: maxWidth * 0.78f
        // Text is laid out in the card width minus the 16dp horizontal padding on each side of
        // every card, converted to px for the painter.
        val cardWpx = with(density) { (cardW - 32.dp).toPx() }
        // The column scrolls so every choice stays reachable when the list is taller than the
        // space.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // onChoose receives the option's position in choices, not any value taken from the
            // option itself.
            choices.forEachIndexed { i, c ->
                val shape = RoundedCornerShape(12.dp)
                Box(
                    Modifier
                        .width(cardW)
                        .heightIn(min = 56.dp)
                        .clip(shape)
                        .background(Color(0xE0_14_22_40))
                        .border(1.5.dp, Wa2Colors.Accent.copy(alpha = 0.7f), shape)
                        .clickable { onChoose(i) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Main size 28, secondary size 21 and the spacing of 4 all scale together, so
                    // their ratio stays the same at any screen width.
                    val list = parts(c.jp, c.cn, lang, 28f * scale, 21f * scale)
                    BilingualText(painter, list, cardWpx, scale * 4f)
                }
            }
        }
    }
}

// ── Backlog ─────────────────────────────────────────────────────────────────────

@Composable
fun BacklogOverlay(
    painter: TextPainter,
    entries: List<LineRef>,
    resolve: (LineRef) -> DialogueLine?,
    lang: DisplayLang,
    textScale: Float,
    onReplay: (LineRef) -> Unit,
    onClose: () -> Unit,
    onAi: ((LineRef) -> Unit)? = null,
) {
    // Shows every backlog entry in a lazy list and passes resolve, onReplay and onAi down with
    // each entry.
    val density = LocalDensity.current
    val isPortrait = LocalIsPortrait.current
    // A coroutine scope is needed because animateScrollToItem suspends; the scope lasts as long as
    // the overlay stays composed.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The list opens scrolled to the newest entry. For an empty list, size − 1 is −1, so it is
    // clamped to index 0.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (entries.size - 1).coerceAtLeast(0))
    // The no-indication clickable consumes taps on the backdrop, so a tap on empty space does
    // nothing visible.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF0_06_0B_18))
            .clickable(remember { MutableInteractionSource() }, indication = null) { }
            .screenSafePadding()
            .padding(horizontal = if (LocalCompact.current) 16.dp else 24.dp, vertical = 8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "回想 Backlog  バックログ",
                color = Wa2Colors.Text,
                fontSize = 20.sp,
                modifier = Modifier.weight(1f),
            )
            // Calls onClose, the same action as the portrait Close button below.
            CloseButton(onClose)
        }
        // BoxWithConstraints provides the width for measuring; in portrait the list shares the
        // height with the button row below.
        BoxWithConstraints(
            modifier = if (isPortrait) Modifier.weight(1f).fillMaxWidth() else Modifier.fillMaxSize(),
        ) {
            // 72dp of the box width is held back from the text width handed to each item.
            val textWidthPx = with(density) { (maxWidth - 72.dp).toPx() }
            // The base sizes are in sp, so they follow the system font scale, and are then
            // multiplied by textScale: 17 for Japanese, 14 for Chinese and 13 for the replay text.
            val jpSizePx = with(density) { 17.sp.toPx() } * textScale
            val cnSizePx = with(density) { 14.sp.toPx() } * textScale
            val replaySizePx = with(density) { 13.sp.toPx() } * textScale
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                itemsIndexed(entries) { _, entry ->
                    BacklogItem(
                        painter,
                        entry,
                        resolve,
                        lang,
                        textWidthPx,
                        jpSizePx,
                        cnSizePx,
                        replaySizePx,
                        textScale,
                        onAi,
                        onReplay,
                    )
                }
            }
        }
        // Portrait adds a bottom bar. In landscape the list fills the rest of the screen, and only
        // the header's close button exits.
        if (isPortrait) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Reading this from listState makes the button recompose and disable itself while
                // the list is at its end, as it is right after opening.
                val canScrollDown = listState.canScrollForward
                MenuButton(
                    "↓ 最新 Latest",
                    enabled = canScrollDown,
                    fill = true,
                    modifier = Modifier.weight(1f),
                ) { scope.launch { listState.animateScrollToItem((entries.size - 1).coerceAtLeast(0)) } }
                MenuButton("✕ 关闭 Close", fill = true, modifier = Modifier.weight(1f)) { onClose() }
            }
        }
    }
}

/**
 * One backlog line: the speaker, the Japanese line at [jpSizePx] and, unless only Japanese is
 * shown, the Chinese line at [cnSizePx] (Chinese alone in CN mode), then the voice replay and AI
 * buttons. A line that no longer resolves is left out.
 */
@Composable
private fun BacklogItem(
    painter: TextPainter,
    entry: LineRef,
    resolve: (LineRef) -> DialogueLine?,
    lang: DisplayLang,
    textWidthPx: Float,
    jpSizePx: Float,
    cnSizePx: Float,
    replaySizePx: Float,
    textScale: Float,
    onAi: ((LineRef) -> Unit)?,
    onReplay: (LineRef) -> Unit,
) {
    val density = LocalDensity.current
    val line = remember(entry) { runCatching { resolve(entry) }.getOrNull() } ?: return
    val list = remember(line, lang, jpSizePx, cnSizePx) {
        val cn = line.cn?.takeUnless { it.isEmpty }
        val name = nameBlocks(line, lang, cnSizePx / 25f).firstOrNull()
        listOfNotNull(
            name?.let { Part(it.rich, it.lang, it.size, it.color) },
            Part(line.jp, TextLang.JP, jpSizePx, Wa2Colors.Text.toArgb()).takeIf { lang != DisplayLang.CN || cn == null },
            cn?.takeIf { lang != DisplayLang.JP }?.let { Part(it, TextLang.CN, cnSizePx, Color(0xFF_B8_C6_DD).toArgb()) },
        )
    }
    val labelSize = with(density) { replaySizePx.toSp() }
    Column(Modifier.fillMaxWidth().padding(vertical = (6f * textScale).dp)) {
        BilingualText(painter, list, textWidthPx, 4f * textScale)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (entry.voice != null) {
                Text(
                    "🔊 重听 Replay", color = Wa2Colors.Accent, fontSize = labelSize,
                    modifier = Modifier.heightIn(min = 40.dp).clickable { onReplay(entry) }.padding(vertical = 10.dp),
                )
            }
            if (onAi != null && !line.jp.isEmpty) {
                Text(
                    "✨ AI", color = Color(0xFF_FF_C8_70), fontSize = labelSize,
                    modifier = Modifier.heightIn(min = 40.dp).clickable { onAi(entry) }.padding(vertical = 10.dp),
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x22_FF_FF_FF)))
    }
}

/** Dismiss button label of the menu's confirmation dialog. */
@Composable
private fun DialogDismissLabel() {
    Text("取消 Cancel")
}

/** Body of the menu's return-to-title confirmation. */
@Composable
private fun DialogText() {
    Text("返回标题？未保存的进度将自动存入自动存档。 Return to title? Progress is auto-saved.")
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GameMenu(
    scene: String,
    inReplay: Boolean = false,
    settings: Settings = Settings(),
    onUpdateSettings: ((Settings) -> Settings) -> Unit = {},
    onQuickLoad: () -> Unit = {},
    onHideWindow: () -> Unit = {},
    onNotebook: (() -> Unit)? = null,
    onResume: () -> Unit,
    onSave: () -> Unit,
    onLoad: () -> Unit,
    onLog: () -> Unit,
    onConfig: () -> Unit,
    onTitle: () -> Unit,
) {
    // When set, the confirmation dialog at the end is shown; only the exit button outside replay
    // sets it.
    var confirmTitle by remember { mutableStateOf(false) }
    val exitReplayBtn = "结束回想 Exit Replay"
    val titleBtn = "返回标题 Title"
    // In replay, the exit button calls onTitle directly with no confirmation; otherwise it asks
    // first through the dialog.
    val exitLabel = if (inReplay) exitReplayBtn else titleBtn
    val compact = LocalCompact.current
    val portrait = LocalIsPortrait.current
    val insets = LocalScreenInsets.current

    // Portrait: the menu is a bottom sheet that can be pulled down to resume.
    val pullDismiss = rememberPullDismissState(onDismiss = onResume)
    // Only the top corners are rounded in portrait because the sheet rests on the bottom edge.
    val sheetShape = if (portrait) {
        RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    } else {
        RoundedCornerShape(14.dp)
    }

    // Scrim: tapping it outside the card resumes the game.
    Box(
        modifier = Modifier
            .fillMaxSize()
            // In portrait the scrim fades in step with the drag.
            .drawBehind { drawRect(MENU_SCRIM, alpha = if (portrait) PullDismissLogic.scrimAlpha(pullDismiss.offsetPx, pullDismiss.sheetHeightPx) else 1f) }
            .clickable(onClick = onResume)
            // Portrait: clear the status bar at the top; the bottom is left to the card's own
            // bottom padding so the scrim still reaches the edge.
            .then(
                if (portrait) {
                    // absolutePadding keeps left and right as given whatever the layout direction,
                    // so they match the physical insets.
                    Modifier.absolutePadding(insets.left, insets.top, insets.right, 0.dp)
                } else {
                    Modifier.screenSafePadding()
                },
            ),
        contentAlignment = if (portrait) Alignment.BottomCenter else Alignment.Center,
    ) {
        // In portrait, graphicsLayer shifts the whole sheet by the drag offset, background and
        // border included. The scroll sits inside the clip, so content scrolls within the rounded
        // card.
        Column(
            modifier = (
                if (portrait) {
                    // Anchored to the bottom edge with a rounded top; follows the drag offset.
                    // The clickable swallows taps so the scrim's "tap outside to close" doesn't trigger.
                    Modifier
                        .widthIn(max = 460.dp)
                        .fillMaxWidth()
                        .graphicsLayer { translationY = pullDismiss.offsetPx }
                        .pullDismissSheet(pullDismiss)
                        .clip(sheetShape)
                        .background(MENU_CARD)
                        .border(1.dp, Wa2Colors.AccentDim, sheetShape)
                        .clickable(remember { MutableInteractionSource() }, indication = null) { }
                        .verticalScroll(rememberScrollState())
                        // Bottom padding keeps the content above the navigation bar.
                        .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = insets.bottom + 16.dp)
                } else {
                    // In landscape, the outer padding and scroll come before the clip, so the
                    // whole card scrolls within the screen, and the final padding(16.dp) insets
                    // the content inside the border.
                    Modifier
                        .padding(horizontal = 12.dp)
                        .widthIn(max = 460.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 12.dp)
                        .clip(sheetShape)
                        .background(MENU_CARD)
                        .border(1.dp, Wa2Colors.AccentDim, sheetShape)
                        .clickable(remember { MutableInteractionSource() }, indication = null) { }
                        .padding(16.dp)
                }
                ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header   快捷控制 · 系统菜单
            Column(
                // Portrait only: the header (drag handle + title + ✕) is the drag zone.
                modifier = if (portrait) Modifier.fillMaxWidth().pullDismissHandle(pullDismiss) else Modifier.fillMaxWidth(),
            ) {
                // Portrait only: drag handle above the header.
                if (portrait) DragHandle()
                // The title and scene label share the row's spare width; the close button resumes
                // the game, like a tap on the scrim.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("快捷控制 · 系统菜单  Quick Controls & Menu", color = Wa2Colors.Text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(sceneLabel(scene), color = Wa2Colors.TextDim, fontSize = 12.sp)
                    }
                    CloseButton(onResume)
                }
            }

            // Orientation
            val orientItems = OrientationMode.entries.map { it to it.label }
            // onUpdateSettings receives a transform rather than a finished Settings, so the owner
            // applies the change to whatever Settings it holds; here only the orientation is
            // replaced.
            Segmented(orientItems, settings.orientation, { md -> onUpdateSettings { it.copy(orientation = md) } }, Modifier.fillMaxWidth())

            // Language   中/日 双 · 日本語 · 简体中文
            val langItems = listOf(
                DisplayLang.BOTH to "中/日 双",
                DisplayLang.JP to "日本語",
                DisplayLang.CN to "简体中文",
            )
            // Same transform pattern for the display language; the labels are fixed here rather
            // than taken from the enum.
            Segmented(langItems, settings.lang, { l -> onUpdateSettings { it.copy(lang = l) } }, Modifier.fillMaxWidth())

            // Quick toggles  字号 / 点词 — two per row; in compact they wrap.
            val toggles = buildList<@Composable (Modifier) -> Unit> {
                // Each entry is a composable that takes a Modifier, so the enclosing Row or
                // FlowRow can pass its own weight(1f). The text-size chip shows as selected
                // whenever the scale is not 100%, and a click applies withTextScale to the value
                // nextTextScale returns.
                add { m ->
                    QuickControlChip(
                        "字号: ${TextScale.clamp(settings.textScale)}%",
                        settings.textScale != TextScale.DEFAULT,
                        m,
                    ) { onUpdateSettings { it.withTextScale(it.nextTextScale()) } }
                }
                // Flips aiTapToAnalyze on the Settings the owner passes to the transform, not on
                // the settings value captured here.
                add { m ->
                    QuickControlChip(
                        if (settings.aiTapToAnalyze) "✨ 点词: 开 ON" else "✨ 点词: 关 OFF",
                        settings.aiTapToAnalyze,
                        m,
                    ) { onUpdateSettings { it.copy(aiTapToAnalyze = !it.aiTapToAnalyze) } }
                }
                // With no onNotebook the chip still shows and responds to taps, but a tap does
                // nothing.
                add { m -> QuickControlChip("📒 学习记录", false, m) { onNotebook?.invoke() } }
                add { m -> QuickControlChip("👁 隐藏窗口", false, m, onHideWindow) }
            }
            // Both branches put two equally weighted chips in each row; with four chips that makes
            // two rows either way.
            if (compact) {
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    maxItemsInEachRow = 2,
                ) {
                    toggles.forEach { toggle -> toggle(Modifier.weight(1f)) }
                }
            } else {
                for (row in toggles.chunked(2)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { toggle -> toggle(Modifier.weight(1f)) }
                    }
                }
            }

            // Divider
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x22_FF_FF_FF)))

            // Outside replay there are six actions, which make three rows of two; in replay there
            // are three, so the last row holds a single button.
            if (compact) {
                // Compact: the actions wrap two per row.
                buildList<Pair<String, () -> Unit>> {
                    // Save/Load/Quick-Load are not offered during replay.
                    if (!inReplay) {
                        add("保存 Save" to onSave)
                        add("读取 Load" to onLoad)
                        add("快读 Q.LOAD" to onQuickLoad)
                    }
                    add("回想 Log" to onLog)
                    add("设置 Config" to onConfig)
                    add(exitLabel to { if (inReplay) onTitle() else confirmTitle = true })
                }.chunked(2).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { (label, action) ->
                            MenuButton(
                                label,
                                fill = true,
                                modifier = Modifier.weight(1f),
                                onClick = action,
                            )
                        }
                        // A lone button would take the whole row by weight, so the spacer keeps it
                        // at half width like the others.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                // Resume sits outside the paired rows so it always spans the full width.
                MenuButton("返回游戏 Resume", fill = true, modifier = Modifier.fillMaxWidth(), onClick = onResume)
            } else {
                // Actions row: Save/Load/QuickLoad hidden in replay mode.
                if (!inReplay) {
                    // Three equal buttons. The row is left out entirely in replay, leaving only
                    // Log, Config and the exit button.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        MenuButton("保存 Save", modifier = Modifier.weight(1f), onClick = onSave)
                        MenuButton("读取 Load", modifier = Modifier.weight(1f), onClick = onLoad)
                        MenuButton("快读 Q.LOAD", modifier = Modifier.weight(1f), onClick = onQuickLoad)
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    MenuButton("回想 Log", modifier = Modifier.weight(1f), onClick = onLog)
                    MenuButton("设置 Config", modifier = Modifier.weight(1f), onClick = onConfig)
                    MenuButton(exitLabel, modifier = Modifier.weight(1f), onClick = { if (inReplay) onTitle() else confirmTitle = true })
                }
                MenuButton("返回游戏 Resume", modifier = Modifier.fillMaxWidth(), onClick = onResume)
            }
        } // /inner card Column

    } // /scrim Box

    // The flag is cleared before onTitle runs, so the dialog closes whatever onTitle does next.
    // Dismissing by back or by an outside tap only clears the flag.
    if (confirmTitle) AlertDialog(
        onDismissRequest = { confirmTitle = false },
        confirmButton = { TextButton({ confirmTitle = false; onTitle() }) { Text(exitLabel) } },
        dismissButton = { TextButton({ confirmTitle = false }) { DialogDismissLabel() } },
        text = { DialogText() },
    )
}

/**
 * A one-line toggle button. When selected, it tints the background and switches the border and
 * text to the accent colour; the 44dp minimum keeps every chip at least that tall.
 */
@Composable
private fun QuickControlChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(if (selected) Wa2Colors.Accent.copy(alpha = 0.22f) else Color(0x66_20_30_50))
            .border(1.dp, if (selected) Wa2Colors.Accent else Wa2Colors.AccentDim, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With maxLines = 1, a label too long for its weighted width is cut off rather than
        // wrapped, so chips in a row keep a single line of text.
        Text(
            label,
            color = if (selected) Wa2Colors.Accent else Wa2Colors.Text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
