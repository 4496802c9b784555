/*
 * Builds the save/load screen: a header, an adaptive grid of slot cards, and dialogs that confirm
 * an overwrite or a delete. SaveLoadPanel owns every state holder: the slot metadata map, a reload
 * counter, the slots pending overwrite or delete, and the last-saved slot. It hands the holders
 * themselves, not their values, to the grid content, so cells always see current values and can
 * open either dialog. A pick goes through pickSlot, which awaits onPick in a coroutine and then
 * bumps the reload counter. That restarts the LaunchedEffect, which re-reads store.listMeta() into
 * the map, and SlotCard renders each slot from that map.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvotia.android.data.DisplayLang
import com.syvotia.android.data.SaveStore
import com.syvotia.android.data.SlotMeta
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared formatter for absolute times; Locale.US keeps ASCII digits whatever the device locale,
 * and like any SimpleDateFormat it formats in the default time zone.
 */
private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)

/** Full-screen host for [SaveLoadPanel]. */
@Composable
fun SaveLoadScreen(
    mode: SaveLoadMode,
    store: SaveStore,
    lang: DisplayLang,
    onPick: suspend (Int) -> Unit,
    onClose: () -> Unit,
) {
    // The Night background fills the whole screen behind the panel, which adds its own safe-area
    // and side padding.
    Box(modifier = Modifier.fillMaxSize().background(Wa2Colors.Night)) {
        SaveLoadPanel(
            mode = mode,
            store = store,
            lang = lang,
            onPick = onPick,
            onClose = onClose,
        )
    }
}

/** Renders the Save/Load card grid with its overwrite and delete confirmation dialogs. */
@Composable
fun SaveLoadPanel(
    mode: SaveLoadMode,
    store: SaveStore,
    lang: DisplayLang,
    onPick: suspend (Int) -> Unit,
    onClose: () -> Unit,
) {
    // The holders are handed to the grid's cells, which read and write them.
    val metasState = remember { mutableStateOf<Map<Int, SlotMeta>>(emptyMap()) }
    // Delegated reads and writes go through the same holder object that the grid cells receive, so
    // assigning here is visible to them on the next recomposition.
    var metas by metasState
    val reloadKeyState = remember { mutableIntStateOf(0) }
    // Read as a plain value only to key the LaunchedEffect below; pickSlot writes to the holder
    // itself.
    val reloadKey by reloadKeyState
    val confirmSlotState = remember { mutableStateOf<Int?>(null) }
    var confirmSlot by confirmSlotState
    val deleteConfirmSlotState = remember { mutableStateOf<Int?>(null) }
    var deleteConfirmSlot by deleteConfirmSlotState
    val lastSavedSlotState = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()

    // Local shorthand so the overwrite dialog can start a pick with this panel's scope and holders
    // without repeating the seven arguments.
    fun pick(slot: Int) =
        pickSlot(scope, onPick, mode, store, lastSavedSlotState, reloadKeyState, slot)

    // Runs once with key 0 on first composition, then again each time reloadKey changes; a change
    // while a load is in flight cancels it and starts a fresh listMeta() call.
    LaunchedEffect(reloadKey) {
        metas = store.listMeta()
    }

    // Compact layout tightens the side padding here, the title and back button in the header, and
    // the column width of the grid.
    val compact = LocalCompact.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenSafePadding()
            .padding(horizontal = if (compact) 16.dp else 24.dp, vertical = 8.dp),
    ) {
        // Header: mode label + close. On compact (mobile) the "返回游戏" button is
        // dropped — the close X alone is enough, with room for the title.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // On compact screens the title is held to one ellipsized line so it cannot push the
            // close button off the row.
            Text(
                if (mode == SaveLoadMode.SAVE) "保存进度 Save  セーブ" else "读取进度 Load  ロード",
                modifier = Modifier.weight(1f),
                color = Wa2Colors.Text,
                fontSize = 22.sp,
                overflow = if (compact) TextOverflow.Ellipsis else TextOverflow.Clip,
                maxLines = if (compact) 1 else Int.MAX_VALUE,
            )
            if (!compact) {
                Box(
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Wa2Colors.Button)
                            .border(1.dp, Wa2Colors.AccentDim, RoundedCornerShape(8.dp))
                            .clickable(onClick = onClose)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text("返回游戏 Back", color = Wa2Colors.Text, fontSize = 13.sp)
                }
            }
            CloseButton(onClose)
        }

        // Adaptive columns fit as many cells as the minimum width allows; for example a 400dp-wide
        // compact grid with 10dp spacing gets (400+10)/(150+10) = 2 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(if (compact) 150.dp else 190.dp),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            content = remember(mode, lang, store, scope, onPick) {
                // Remembered on mode, lang, store, scope and onPick only. The state holders are
                // themselves remembered, so they keep the same identity across recompositions and
                // a content lambda built once still reads live values through them.
                SaveLoadGridContent(
                    mode, lang, store, scope, onPick, metasState, lastSavedSlotState,
                    reloadKeyState, deleteConfirmSlotState, confirmSlotState,
                )
            },
        )
    }

    // A non-null confirmSlot opens the overwrite dialog. Confirming clears it before pick(slot),
    // so the dialog closes at once instead of staying up while the suspending onPick runs.
    confirmSlot?.let { slot ->
        AlertDialog(
            onDismissRequest = { confirmSlot = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmSlot = null
                        pick(slot)
                    },
                ) {
                    // The overwrite and cancel labels are small composables so the bilingual
                    // strings live in one place.
                    OverwriteConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmSlot = null }) { CancelLabel() }
            },
            text = { Text("覆盖存档 ${slotName(slot)}？ / 上書きしますか？") },
        )
    }

    // Same double-check dialog for deletion (delete button on a card).
    deleteConfirmSlot?.let { slot ->
        AlertDialog(
            onDismissRequest = { deleteConfirmSlot = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteConfirmSlot = null
                        scope.launch {
                            // Launched on the panel's rememberCoroutineScope, which is cancelled
                            // if the panel leaves composition. The dialog state has already been
                            // cleared by this point.
                            deleteSlot(store, slot, lastSavedSlotState, reloadKeyState)
                        }
                    },
                ) { DeleteConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirmSlot = null }) { DeleteCancelLabel() }
            },
            text = { Text("确定删除存档 ${slotName(slot)}？此操作不可撤销。\nセーブデータ ${slotName(slot)} を削除しますか？") },
        )
    }
}

/**
 * The slot cards of [SaveLoadPanel], as the grid's items over the slot numbers. Saving never
 * targets the AUTO slot (-1), so it is removed from the list in SAVE mode. LOAD mode lists every
 * continuable slot, AUTO included.
 */
internal fun saveLoadGrid(
    mode: SaveLoadMode,
    lang: DisplayLang,
    store: SaveStore,
    scope: CoroutineScope,
    onPick: suspend (Int) -> Unit,
    metas: MutableState<Map<Int, SlotMeta>>,
    lastSavedSlot: MutableState<Int?>,
    reload: MutableIntState,
    deleteConfirmSlot: MutableState<Int?>,
    confirmSlot: MutableState<Int?>,
    gridScope: LazyGridScope,
) {
    // Removing AUTO_SLOT for SAVE mode leaves every other continuable slot in its original order.
    val slots =
        if (mode == SaveLoadMode.LOAD) SaveStore.CONTINUABLE_SLOTS
        else SaveStore.CONTINUABLE_SLOTS - SaveStore.AUTO_SLOT
    val content = SaveLoadItemsContent(
        slots, mode, lang, store, scope, onPick, metas, lastSavedSlot, reload, deleteConfirmSlot, confirmSlot,
    )
    // The per-item key, span and content type of the list form, turned into the index form the
    // grid calls. Keying by slot number keeps each card's identity stable when metas reloads; the
    // cards take the default span.
    val span: ((LazyGridItemSpanScope, Any?) -> GridItemSpan)? = null
    // One grid item per slot; the grid hands each cell an index, and that index selects the slot's
    // card from the prepared content. Because span is null, span?.let yields null and every card
    // takes the default one-cell span.
    gridScope.items(
        count = slots.size,
        key = SaveLoadItemKey({ slot -> slot as Int }, slots),
        span = span?.let { SaveLoadItemSpan(it, slots) },
        contentType = SaveLoadItemContentType(SaveLoadNullContentType, slots),
    ) { index -> content(this, index) }
}

/**
 * Runs onPick, marks the slot as just saved (unless locked) and reloads the slot metadata.
 */
internal fun pickSlot(
    scope: CoroutineScope,
    onPick: suspend (Int) -> Unit,
    mode: SaveLoadMode,
    store: SaveStore,
    lastSavedSlot: MutableState<Int?>,
    reload: MutableIntState,
    slot: Int,
) {
    // Each step waits for the one before it. If onPick throws, the lines after it in this
    // coroutine do not run, so the card is neither marked as saved nor reloaded.
    scope.launch {
        onPick(slot)
        // Only a SAVE into an unlocked slot marks that card as just saved; a load, or a save onto
        // a locked slot, leaves the previous mark unchanged.
        if (mode == SaveLoadMode.SAVE && !store.isLocked(slot)) lastSavedSlot.value = slot
        // Incrementing changes reloadKey in SaveLoadPanel, which restarts its LaunchedEffect and
        // refreshes the metadata map, picking up the new timestamp and thumbnail.
        reload.intValue++
    }
}

/**
 * Shown on the confirm button of the overwrite dialog.
 */
@Composable
private fun OverwriteConfirmLabel() {
    Text("覆盖 Overwrite")
}

/**
 * Shown on the dismiss button of the overwrite dialog.
 */
@Composable
private fun CancelLabel() {
    Text("取消 Cancel")
}

/**
 * Shown on the confirm button of the delete dialog.
 */
@Composable
private fun DeleteConfirmLabel() {
    Text("删除 Delete")
}

/**
 * Shown on the dismiss button of the delete dialog.
 */
@Composable
private fun DeleteCancelLabel() {
    Text("取消 Cancel")
}

/**
 * Converts an epoch-millisecond timestamp into a relative label, falling back to the absolute
 * format after a week; now can be passed in for deterministic results.
 */
fun relativeTimeText(timestamp: Long, now: Long = System.currentTimeMillis()): String {
    // A timestamp later than now is clamped to a difference of 0 and reads as "just now". Integer
    // division floors, so 119 seconds is 1 minute.
    val minutes = ((now - timestamp).coerceAtLeast(0L)) / 60_000L
    // The thresholds are 60 minutes per hour, 1440 per day and 10080 per week, each floored. For
    // example, 90 minutes gives "1 小时前", 4320 minutes gives "3 天前", and 10080 minutes or more
    // prints the date.
    return when {
        minutes < 1 -> "刚刚 just now"
        minutes < 60 -> "$minutes 分钟前"
        minutes < 1_440 -> "${minutes / 60} 小时前"
        minutes < 10_080 -> "${minutes / 1_440} 天前"
        else -> dateFormat.format(Date(timestamp))
    }
}

/**
 * Only the first character picks the prefix; for example "1023" becomes "序章 IC · 1023". An empty
 * scene has no first character, so firstOrNull gives null and the string is returned unchanged.
 */
fun sceneLabel(scene: String): String = when (scene.firstOrNull()) {
    '1' -> "序章 IC · $scene"
    '2' -> "终章 CC · $scene"
    '3' -> "Coda · $scene"
    else -> scene
}

/**
 * Two-digit, zero-padded numbers for regular slots, so 7 becomes "07" and 12 stays "12".
 * Locale.ROOT keeps the digits ASCII.
 */
private fun slotName(slot: Int): String = when (slot) {
    SaveStore.AUTO_SLOT -> "AUTO"
    SaveStore.QUICK_SLOT -> "Q"
    else -> String.format(Locale.ROOT, "%02d", slot)
}

/**
 * Draws one slot as a clickable card: a 16:9 thumbnail area with overlay badges, then a date/scene
 * line and a text preview, or an empty placeholder when meta is null.
 */
@Composable
internal fun SlotCard(
    slot: Int,
    meta: SlotMeta?,
    lang: DisplayLang,
    mode: SaveLoadMode,
    selected: Boolean,
    enabled: Boolean,
    onToggleLock: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onClick: () -> Unit,
) {
    // One shape value is used for both the clip and the border, so the outline follows the clipped
    // corners.
    val shape = RoundedCornerShape(8.dp)
    // A slot with no metadata counts as unlocked.
    val isLocked = meta?.locked == true
    val compact = LocalCompact.current
    // Minimum touch size of the lock / delete buttons: 36dp on compact screens, unconstrained otherwise.
    val btnMinTouch = if (compact) 36.dp else 0.dp
    // The background is an ARGB int with partial alpha, brighter when selected. The border is
    // thicker when selected, and clicks are ignored when enabled is false.
    Column(
        modifier =
            Modifier
                .clip(shape)
                .background(Color(if (selected) 0x77284570 else 0x55203050))
                .border(
                    if (selected) 2.dp else 1.dp,
                    when {
                        // Border colour is chosen by precedence: a selected card uses the accent
                        // even when locked, a locked card uses gold, the AUTO and QUICK slots use
                        // the accent, and any other slot uses the dim accent.
                        selected -> Wa2Colors.Accent
                        isLocked -> Color(0xFFFFCA64)
                        slot == SaveStore.AUTO_SLOT || slot == SaveStore.QUICK_SLOT -> Wa2Colors.Accent
                        else -> Wa2Colors.AccentDim
                    },
                    shape,
                )
                .clickable(enabled = enabled, onClick = onClick)
                .padding(6.dp),
    ) {
        // The dark fill shows through when there is no thumbnail, so empty and unthumbnailed slots
        // keep the same 16:9 frame.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF0A0E18)),
        ) {
            // The thumbnail is drawn only when both meta and its thumbnail are present. Crop fills
            // the frame and trims whatever overflows the 16:9 box.
            meta?.thumbnail?.let { thumbnail ->
                Image(
                    bitmap = thumbnail,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The slot label sits on a translucent black strip so it stays legible over any
            // thumbnail.
            Text(
                text =
                    when (slot) {
                        SaveStore.AUTO_SLOT -> "自动 AUTO"
                        SaveStore.QUICK_SLOT -> "快速 QUICK"
                        else -> "No.${slotName(slot)}"
                    },
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .background(Color(0x99000000))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
            )
            // Lock toggle button, plus the delete button when one is given. 🔒 = locked, 🔓 = unlocked.
            if (onToggleLock != null) {
                // The button row is anchored top-right, opposite the slot label.
                Row(
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping this button only calls onToggleLock; the lock icon shown comes from
                    // meta.locked, so it changes once the caller's metadata changes.
                    Box(
                        modifier =
                            Modifier
                                .sizeIn(minWidth = btnMinTouch, minHeight = btnMinTouch)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xB3081020))
                                .clickable(onClick = onToggleLock)
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon reflects isLocked, which is false when meta is null.
                        Text(
                            text = if (isLocked) "🔒" else "🔓",
                            fontSize = 12.sp,
                        )
                    }
                    // The delete button sits inside the lock branch, so a card given onDelete but
                    // no onToggleLock shows no delete button.
                    if (onDelete != null) {
                        Box(
                            modifier =
                                Modifier
                                    .sizeIn(minWidth = btnMinTouch, minHeight = btnMinTouch)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color(0xB3281018))
                                    .clickable(onClick = onDelete)
                                    .padding(horizontal = 6.dp, vertical = 3.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "🗑",
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
            // Only one bottom badge is shown. In SAVE mode the locked badge wins over the "Saved"
            // mark; in LOAD mode a locked card shows only the gold border and the lock icons.
            if (isLocked && mode == SaveLoadMode.SAVE) {
                Text(
                    text = "🔒 已锁定 Locked",
                    modifier =
                        Modifier
                            .align(Alignment.BottomStart)
                            .background(Color(0xCC081020))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color(0xFFFFCA64),
                    fontSize = 11.sp,
                )
            } else if (selected) {
                Text(
                    text = "✓ 刚刚保存 Saved",
                    modifier =
                        Modifier
                            .align(Alignment.BottomStart)
                            .background(Color(0xCC081020))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Wa2Colors.Accent,
                    fontSize = 11.sp,
                )
            }
        }
        // The blank 11sp line takes the place of the date line that filled cards show.
        if (meta == null) {
            Text("— 空 Empty —", color = Wa2Colors.TextDim, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            Text(" ", fontSize = 11.sp)
        } else {
            // The lock marker is appended to the date line, so a locked card shows it in LOAD mode
            // as well.
            val lockBadge = if (isLocked) " · 🔒 已锁定" else ""
            Text(
                text = "${dateFormat.format(Date(meta.timestamp))}  ${sceneLabel(meta.scene)}$lockBadge",
                color = Wa2Colors.Accent,
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier.padding(top = 4.dp),
            )
            // JP shows only the Japanese preview. Any other language uses the Chinese preview,
            // falling back to the Japanese one when the Chinese text is empty or whitespace.
            val shownPreview =
                when (lang) {
                    DisplayLang.JP -> meta.previewJp
                    else -> meta.previewCn.ifBlank { meta.previewJp }
                }
            // Newlines become spaces so the two-line limit applies to wrapped text rather than to
            // embedded breaks.
            Text(
                text = shownPreview.replace('\n', ' '),
                color = Wa2Colors.Text,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
