/*
 * Builds the music-gallery screen, which lists background-music tracks, filters them by tab and
 * plays them through an audio engine built for this screen. BgmGalleryScreen resolves the asset
 * root, the engine and the save data, then passes them to BgmGalleryContent. That composable holds
 * the tab, the selected slot and the play/pause flags as state. The rows and transport buttons
 * change these through playTrack, stepTrack and stopPlayback. playTrack always updates those flags
 * before it sends the event to the engine, so the highlighted row and the status panel follow the
 * last accepted command.
 */
package com.syvotia.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.syvotia.android.AppViewModel
import com.syvotia.android.audio.AudioEngine
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.EngineEvent
import com.syvotia.core.engine.SystemData
import com.syvotia.core.gallery.BgmGallery
import com.syvotia.core.gallery.BgmTrackEntry
import kotlinx.coroutines.Dispatchers
import java.util.Locale
import kotlinx.coroutines.withContext

@Composable
fun BgmGalleryScreen(
    model: AppViewModel,
    onBack: () -> Unit = { model.back() },
) {
    // With no asset root, only a message and a back button are shown, and the early return means
    // no assets, engine or save data are created.
    val root = model.assetRoot
    if (root == null) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Wa2Colors.Night),
            contentAlignment = Alignment.Center,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("未找到游戏资源 Assets not found", color = Wa2Colors.Text, fontSize = 16.sp)
                MenuButton("返回 Back", onClick = onBack)
            }
        }
        return
    }

    val ctx = LocalContext.current
    val assets = remember(root) { Wa2Assets(root) }
    // The engine is rebuilt only when the assets change, so volume settings are read once, at
    // creation. Each setting is divided by 100, e.g. a bgmVolume of 80 becomes 0.8f. Later setting
    // changes do not reach this engine.
    val engine = remember(assets) {
        AudioEngine(ctx, assets).apply {
            setVolumes(model.settings.bgmVolume / 100f, model.settings.seVolume / 100f, model.settings.voiceVolume / 100f)
        }
    }
    // Save data is fetched once per asset root, and auto-unlocks are applied to that same object
    // before any unlocked count or check reads it.
    val gameData = remember(root) {
        model.currentSystemData().also { BgmGallery.applyAutoUnlocks(it) }
    }

    val lifeOwner = LocalLifecycleOwner.current
    // The observer is keyed to both the lifecycle owner and the engine, so it is registered again
    // if either one changes. The disposable result returned here is what the effect gets at
    // disposal.
    DisposableEffect(lifeOwner, engine) {
        // Pause playback while the screen is in the background.
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_PAUSE -> engine.pause()
                Lifecycle.Event.ON_RESUME -> engine.resume()
                else -> Unit
            }
        }
        lifeOwner.lifecycle.addObserver(obs)
        BgmGalleryDisposable(lifeOwner, obs, engine, assets)
    }
    // The handler is always enabled, so the system back gesture runs the same onBack as the close
    // button.
    BackHandler(true, onBack)

    // The show-all flag lives in the settings, not in local state. The remembered lambda writes it
    // back through updateSettings and stays the same object across recompositions.
    val showAll = model.settings.galleryShowAll
    BgmGalleryContent(
        assets, gameData, engine,
        onBack = onBack,
        showAll = showAll,
        onShowAllChange = remember(model) { { value -> model.updateSettings { it.copy(galleryShowAll = value) } } },
    )
}

@Composable
private fun BgmGalleryContent(
    assets: Wa2Assets,
    gameData: SystemData,
    engine: AudioEngine,
    onBack: () -> Unit,
    showAll: Boolean,
    onShowAllChange: (Boolean) -> Unit,
) {
    // Tab and selection are saved, so they survive configuration changes and process recreation.
    // Play flags are kept per engine instance, so a rebuilt engine starts with them cleared.
    // The holders themselves go to the row and play/pause actions, which set them.
    var page by rememberSaveable { mutableStateOf(BgmFilter.ALL) }
    // The selection starts at slot 0. If no track has that slot, the play button treats it as no
    // selection and starts the first unlocked track in the current list.
    val selectedSlotState = rememberSaveable { mutableIntStateOf(0) }
    val isPlayingState = remember(engine) { mutableStateOf(false) }
    val isPausedState = remember(engine) { mutableStateOf(false) }
    var selectedSlot by selectedSlotState
    var isPlaying by isPlayingState
    var isPaused by isPausedState
    // The intro-loop set starts empty for each asset set, so no loop tags are shown until the IO
    // work below has filled it.
    val introLoopSlots = remember(assets) {
        mutableStateOf(emptySet<Int>())
    }
    LaunchedEffect(assets) {
        introLoopSlots.value = withContext(Dispatchers.IO, BgmGalleryContentIntroSlots(assets, gameData))
    }

    val tracks = BgmGallery.tracks
    // The filtered list is recomputed only when the tab changes, while tracks is the full
    // catalogue used for counting and for finding the selection.
    val list = remember(page) { BgmGallery.filter(page.page) }
    // The unlocked count runs over every track, not the current tab, and is recomputed only when
    // the save data object changes.
    val unlockedCount = remember(gameData) { tracks.count { it.isUnlocked(gameData) } }
    // The selection is looked up in the full catalogue, so the status panel still names a selected
    // track after a tab switch hides its row.
    val selected = tracks.find { it.slotNumber == selectedSlot }
    val compact = LocalCompact.current

    Column(
        Modifier
            .fillMaxSize()
            .background(Wa2Colors.Night)
            .screenSafePadding()
            .padding(horizontal = if (compact) 16.dp else 24.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // In compact mode the title is cut to one line with an ellipsis, so it does not push the
        // close button off the row.
        @Composable
        fun Header(modifier: Modifier) {
            Column(modifier, horizontalAlignment = Alignment.Start) {
                Text(
                    "音乐鉴赏  BGM Gallery  ·  音楽モード",
                    color = Wa2Colors.Text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = if (compact) 1 else Int.MAX_VALUE,
                    overflow = if (compact) TextOverflow.Ellipsis else TextOverflow.Clip,
                )
                Text(
                    "已解锁 $unlockedCount / ${tracks.size} 曲  ·  当前列表 ${list.size} 曲",
                    color = Wa2Colors.TextDim,
                    fontSize = 12.sp,
                )
            }
        }
        @Composable
        fun TabRow() {
            // Switching tabs only changes the page. The selection and playback are left as they
            // are.
            BgmFilter.entries.forEach { tab ->
                BgmTab(
                    tab.label,
                    selected = page == tab,
                    onClick = { page = tab },
                )
            }
        }

        // The compact layout puts the header and the close button on the first row. The tabs get
        // the remaining width beside the pill and scroll horizontally when they do not fit.
        if (compact) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Header(Modifier.weight(1f))
                CloseButton(onBack)
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TabRow()
                }
                BgmShowAllPill(
                    showAll,
                    if (showAll) "解锁全部 ON" else "解锁全部 OFF",
                    onClick = { onShowAllChange(!showAll) },
                )
            }
        } else {
            // The wide layout puts the header, tabs, show-all pill and close button in a single
            // row, with the header taking the spare width.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Header(Modifier.weight(1f))
                TabRow()
                BgmShowAllPill(
                    showAll,
                    if (showAll) "解锁全部 Show All: ON" else "解锁全部 Show All: OFF",
                    onClick = { onShowAllChange(!showAll) },
                )
                CloseButton(onBack)
            }
        }

        Spacer(Modifier.height(10.dp))

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The row content is built once per list pass. It gets the state holders, not their
            // values, so each row reads and writes the current selection and play flags.
            val content = BgmGalleryItemContent(list, showAll, gameData, assets, selectedSlotState, isPlayingState, isPausedState, engine, introLoopSlots)
            // The key helper is given the slot-number selector along with the list, and the item
            // scope and index are passed through to the shared row content.
            items(
                count = list.size,
                key = BgmGalleryContentItemKey({ it.slotNumber }, list),
                contentType = BgmGalleryContentItemContentType(BgmGalleryContentDefaultContentType, list),
            ) { idx -> content(this, idx) }
        }

        Spacer(Modifier.height(10.dp))

        val shape = RoundedCornerShape(12.dp)
        if (compact) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(Wa2Colors.Panel)
                    .border(BorderStroke(1.dp, Wa2Colors.Border), shape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The status helper returns a composable that takes a modifier. Here it spans the
                // full panel width, above the buttons.
                bgmGalleryContentStatusText(selected, isPlayingState, isPausedState)(Modifier.fillMaxWidth())
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Previous and next pass -1 and +1 to stepTrack, and the setter lambdas write
                    // back into the delegated state properties.
                    CompactTransportPill("⏮", "上一曲", Modifier.weight(1f), onClick = { stepTrack(list, showAll, gameData, selectedSlot, { selectedSlot = it }, assets, engine, { isPlaying = it }, { isPaused = it }, -1) })
                    // The middle button has three states. When nothing is playing it reads play,
                    // when playing but paused it reads resume, and while audible it reads pause,
                    // which is also the only state where it is highlighted.
                    CompactTransportPill(if (isPlaying && !isPaused) "⏸" else "▶", if (!isPlaying) "播放" else if (isPaused) "继续" else "暂停", Modifier.weight(1f), selected = isPlaying && !isPaused, onClick = BgmGalleryTrackListAction(list, showAll, gameData, selectedSlotState, assets, engine, isPlayingState, isPausedState))
                    // Stop clears both flags but keeps the selection, so a later play starts the
                    // same track again.
                    CompactTransportPill("⏹", "停止", Modifier.weight(1f), onClick = { stopPlayback(engine, { isPlaying = it }, { isPaused = it }) })
                    CompactTransportPill("⏭", "下一曲", Modifier.weight(1f), onClick = { stepTrack(list, showAll, gameData, selectedSlot, { selectedSlot = it }, assets, engine, { isPlaying = it }, { isPaused = it }, 1) })
                }
            }
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(Wa2Colors.Panel)
                    .border(BorderStroke(1.dp, Wa2Colors.Border), shape)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                bgmGalleryContentStatusText(selected, isPlayingState, isPausedState)(Modifier.weight(1f))
                TransportPill("⏮ 上一曲", onClick = { stepTrack(list, showAll, gameData, selectedSlot, { selectedSlot = it }, assets, engine, { isPlaying = it }, { isPaused = it }, -1) })
                TransportPill(
                    if (!isPlaying) "▶ 播放 Play" else if (isPaused) "▶ 继续 Resume" else "⏸ 暂停 Pause",
                    selected = isPlaying && !isPaused,
                    onClick = BgmGalleryTrackListAction(list, showAll, gameData, selectedSlotState, assets, engine, isPlayingState, isPausedState),
                )
                TransportPill("⏹ 停止 Stop", onClick = { stopPlayback(engine, { isPlaying = it }, { isPaused = it }) })
                TransportPill("⏭ 下一曲", onClick = { stepTrack(list, showAll, gameData, selectedSlot, { selectedSlot = it }, assets, engine, { isPlaying = it }, { isPaused = it }, 1) })
            }
        }
    }
}

/**
 * Draws one row for the entry at idx in list. A row can be tapped only when its track is unlocked
 * (or show-all is on) and its music file exists. The row is highlighted when it is the selected
 * slot and playback is on, which includes the paused state.
 */
@Composable
internal fun TrackItem(
    idx: Int,
    list: List<BgmTrackEntry>,
    showAll: Boolean,
    gameData: SystemData,
    assets: Wa2Assets,
    selectedSlot: Int,
    isPlaying: Boolean,
    introLoopSlots: MutableState<Set<Int>>,
    onPlay: () -> Unit,
) {
    val track = list[idx]
    // Show-all overrides the save-data check, but it never makes a track with a missing file
    // playable.
    val unlocked = showAll || track.isUnlocked(gameData)
    val hasFile = assets.hasBgm(track.bgmId)
    val playable = unlocked && hasFile
    // isCurrent ignores the paused flag, so a paused track keeps its speaker icon and accent
    // border.
    val isCurrent = selectedSlot == track.slotNumber && isPlaying
    val shape = RoundedCornerShape(10.dp)
    val compact = LocalCompact.current
    // introLoopSlots holds slot numbers, so membership is tested with slotNumber.
    val introLoop = track.slotNumber in introLoopSlots.value
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isCurrent) Wa2Colors.PanelSoft else Wa2Colors.Panel)
            .border(
                BorderStroke(1.dp, if (isCurrent) Wa2Colors.Accent else Wa2Colors.Border),
                shape,
            )
            .clickable(enabled = playable, onClick = onPlay)
            .padding(horizontal = 16.dp, vertical = if (compact) 12.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed 20dp icon column keeps titles aligned whichever glyph is shown.
        BoxWithConstraints(Modifier.width(20.dp), contentAlignment = Alignment.Center) {
            if (isCurrent) {
                WaText("🔊", color = Wa2Colors.Accent, size = 14.sp)
            } else {
                WaText("♪", color = if (unlocked) Wa2Colors.Accent else Wa2Colors.TextDim)
            }
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // Locked takes priority over current, so a locked title stays dim even if it is the
            // selected slot.
            val titleColor = when {
                !unlocked -> Wa2Colors.TextDim
                isCurrent -> Wa2Colors.Accent
                else -> Wa2Colors.Text
            }
            WaText(track.labeledTitle(), color = titleColor, size = if (compact) 12.sp else 13.sp, minSize = 10.sp, maxLines = if (compact) 2 else 1)
            // The Japanese subtitle appears only in the wide layout and only for playable tracks.
            if (playable && !compact) {
                WaText(track.titleJp, color = Wa2Colors.TextDim, size = 11.sp, maxLines = 1)
            }
            // This condition holds exactly when the track is not playable. A track that is both
            // locked and missing its file reads Locked, because the missing-file text needs the
            // track to be unlocked.
            if (compact && (!playable || (!hasFile && unlocked))) {
                WaText(
                    text = when {
                        // The missing file is named as the track's plain BGM file, e.g. BGM_007.OGG.
                        !hasFile && unlocked -> "文件缺失 ${"BGM_%03d".format(Locale.ROOT, track.bgmId)}.OGG"
                        else -> "未解锁 / Locked"
                    },
                    color = Wa2Colors.TextDim,
                    size = 10.sp,
                    maxLines = 1,
                )
            }
        }
        // In compact mode the LOCK badge marks every unplayable track, including unlocked ones
        // with a missing file. The loop badge is checked separately, so both can show.
        if (compact) {
            HStack(6.dp) {
                if (!playable) {
                    WaText("LOCK", color = Wa2Colors.TextDim, size = 9.sp)
                }
                if (introLoop) {
                    WaText("L", color = Wa2Colors.Accent, size = 9.sp)
                }
            }
        } else {
            // In the wide layout the missing-file or locked text replaces the loop tag, so the
            // loop tag appears only on playable rows.
            if (!playable) {
                WaText(
                    text = when {
                        !hasFile && unlocked -> "文件缺失 ${"BGM_%03d".format(Locale.ROOT, track.bgmId)}.OGG"
                        else -> "未解锁 / Locked"
                    },
                    color = Wa2Colors.TextDim,
                    size = 10.sp,
                )
            } else if (introLoop) {
                WaText("L 前奏循环", color = Wa2Colors.Accent, size = 10.sp)
            }
        }
    }
}

/**
 * Plays track unless it is locked and show-all is off. If BgmGallery cannot resolve a play event,
 * it returns without changing the selection or the flags. Otherwise it selects the slot, marks
 * playback as running and not paused, and only then passes the event to the engine.
 */
internal fun playTrack(
    showAll: Boolean,
    gameData: SystemData,
    assets: Wa2Assets,
    engine: AudioEngine,
    onSelect: (Int) -> Unit,
    setPlaying: (Boolean) -> Unit,
    setPaused: (Boolean) -> Unit,
    track: BgmTrackEntry,
) {
    if (!showAll && !track.isUnlocked(gameData)) return
    val event = BgmGallery.resolvePlayEvent(assets, track, gameData) ?: return
    onSelect(track.slotNumber)
    setPlaying(true)
    setPaused(false)
    engine.handle(event)
}

/**
 * Resolves the middle transport button. With no selection that matches a known track, it plays the
 * first unlocked entry of the visible list, or does nothing if there is none. Otherwise it pauses
 * audible playback, resumes paused playback, or starts the selected track when nothing is playing.
 * That last case can silently fail when the selected track is locked.
 */
internal fun togglePlayPause(
    tracks: List<BgmTrackEntry>,
    list: List<BgmTrackEntry>,
    engine: AudioEngine,
    selectedSlot: Int,
    onSelect: (Int) -> Unit,
    showAll: Boolean,
    gameData: SystemData,
    assets: Wa2Assets,
    isPlaying: Boolean,
    setPlaying: (Boolean) -> Unit,
    isPaused: Boolean,
    setPaused: (Boolean) -> Unit,
) {
    val current = tracks.find { it.slotNumber == selectedSlot }
    if (current == null) {
        val first = list.firstOrNull { showAll || it.isUnlocked(gameData) } ?: return
        playTrack(showAll, gameData, assets, engine, onSelect, setPlaying, setPaused, first)
        return
    }
    when {
        // Pause and resume change only the paused flag and leave isPlaying true, so the row stays
        // highlighted throughout.
        isPlaying && !isPaused -> { engine.pause(); setPaused(true) }
        isPlaying && isPaused -> { engine.resume(); setPaused(false) }
        else -> playTrack(showAll, gameData, assets, engine, onSelect, setPlaying, setPaused, current)
    }
}

/**
 * Sends a stop event to the engine and clears both flags, leaving the selected slot in place.
 */
private fun stopPlayback(
    engine: AudioEngine,
    setPlaying: (Boolean) -> Unit,
    setPaused: (Boolean) -> Unit,
) {
    engine.handle(EngineEvent.StopBgm(0L))
    setPlaying(false)
    setPaused(false)
}

/**
 * Moves the selection by dir among the unlocked (or all, with show-all) entries of the visible
 * list, wrapping at both ends, and plays the result. If the selected slot is not among the
 * candidates, both directions start at the first candidate. With no candidates it does nothing.
 */
private fun stepTrack(
    list: List<BgmTrackEntry>,
    showAll: Boolean,
    gameData: SystemData,
    selectedSlot: Int,
    onSelect: (Int) -> Unit,
    assets: Wa2Assets,
    engine: AudioEngine,
    setPlaying: (Boolean) -> Unit,
    setPaused: (Boolean) -> Unit,
    dir: Int,
) {
    val candidates = list.filter { showAll || it.isUnlocked(gameData) }
    if (candidates.isEmpty()) return
    val idx = candidates.indexOfFirst { it.slotNumber == selectedSlot }
    // Adding the size before the modulo keeps the index non-negative. With 5 candidates, stepping
    // back from index 0 gives (0 - 1 + 5) % 5 = 4, the last one, and stepping forward from 4 gives
    // (4 + 1 + 5) % 5 = 0.
    val next = if (idx < 0) candidates.first() else candidates[(idx + dir + candidates.size) % candidates.size]
    playTrack(showAll, gameData, assets, engine, onSelect, setPlaying, setPaused, next)
}

/**
 * A filter tab. When selected it gets the active background, accent border and semibold accent
 * text, and it keeps a 38dp minimum height for touch.
 */
@Composable
private fun BgmTab(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .heightIn(min = 38.dp)
            .clip(shape)
            .background(if (selected) Wa2Colors.ButtonActive else Wa2Colors.Button)
            .border(BorderStroke(1.dp, if (selected) Wa2Colors.Accent else Wa2Colors.Border), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Wa2Colors.Accent else Wa2Colors.Text,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * The show-all toggle uses the tab's look, but its text is dimmed rather than plain when off, so
 * the off state reads as inactive.
 */
@Composable
private fun BgmShowAllPill(selected: Boolean, text: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .heightIn(min = 38.dp)
            .clip(shape)
            .background(if (selected) Wa2Colors.ButtonActive else Wa2Colors.Button)
            .border(BorderStroke(1.dp, if (selected) Wa2Colors.Accent else Wa2Colors.Border), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) Wa2Colors.Accent else Wa2Colors.TextDim,
            fontSize = 12.sp,
        )
    }
}

/**
 * A compact transport button with the symbol stacked over a one-line label. Its caller's modifier
 * is applied first, so the weights set by the caller share the row width equally.
 */
@Composable
private fun CompactTransportPill(
    symbol: String,
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (selected) Wa2Colors.ButtonActive else Wa2Colors.Button)
            .border(BorderStroke(1.dp, if (selected) Wa2Colors.Accent else Wa2Colors.Border), shape)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            symbol,
            color = if (selected) Wa2Colors.Accent else Wa2Colors.Text,
            fontSize = 18.sp,
        )
        Text(
            label,
            color = if (selected) Wa2Colors.Accent else Wa2Colors.TextDim,
            fontSize = 10.sp,
            maxLines = 1,
        )
    }
}

/**
 * Shows the selected title and a status line. The title is accented whenever playback is on,
 * paused or not. The status checks selection first, then paused, then playing, so a paused track
 * reads as paused and not as now playing.
 */
@Composable
internal fun StatusText(
    modifier: Modifier,
    selected: BgmTrackEntry?,
    isPlaying: Boolean,
    isPaused: Boolean,
) {
    Column(modifier, horizontalAlignment = Alignment.Start) {
        WaText(
            selected?.labeledTitle() ?: "未选择 / Not Selected",
            color = if (isPlaying) Wa2Colors.Accent else Wa2Colors.TextDim,
            fontWeight = FontWeight.Medium,
            size = 12.sp,
            minSize = 10.sp,
            maxLines = if (LocalCompact.current) 2 else 1,
        )
        val status = when {
            selected == null -> "选择一首曲目 Select a track"
            isPlaying && isPaused -> "已暂停 Paused · ${selected.titleJp}"
            isPlaying -> "正在播放 Now Playing · ${selected.titleJp}"
            else -> "准备播放 Ready · ${selected.titleJp}"
        }
        WaText(status, color = Wa2Colors.TextDim, size = 11.sp)
    }
}

/**
 * A wide-layout transport button with a 40dp minimum height, accented when selected.
 */
@Composable
private fun TransportPill(text: String, selected: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .heightIn(min = 40.dp)
            .clip(shape)
            .background(if (selected) Wa2Colors.ButtonActive else Wa2Colors.Button)
            .border(BorderStroke(1.dp, if (selected) Wa2Colors.Accent else Wa2Colors.Border), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) Wa2Colors.Accent else Wa2Colors.Text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * One line of text at [size], shrinking step by step down to [minSize] while it overflows its
 * [maxLines]; what still does not fit ends in an ellipsis.
 */
@Composable
private fun WaText(
    text: String,
    color: Color = Wa2Colors.Text,
    size: TextUnit = 13.sp,
    minSize: TextUnit = size,
    maxLines: Int = 1,
    fontWeight: FontWeight? = null,
) {
    // The working font size restarts at size whenever the text or the requested size changes, so a
    // new title is not stuck at an earlier shrunken size.
    var fontSize by remember(text, size) { mutableStateOf(size) }
    Text(
        text,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layout ->
            if (layout.hasVisualOverflow && fontSize.value > minSize.value) {
                // Each overflowing layout shrinks the size by 10% and triggers another layout,
                // until it fits or reaches minSize. For example, 13sp with a 10sp floor goes to
                // 11.7, then 10.53, then 10 instead of 9.477. When minSize is left equal to size,
                // nothing shrinks.
                fontSize = (fontSize.value * 0.9f).coerceAtLeast(minSize.value).sp
            }
        },
    )
}

/** A row of [content] spaced by [spacing], centred vertically. */
@Composable
private fun HStack(spacing: Dp, content: @Composable RowScope.() -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.CenterVertically, content = content)
}
