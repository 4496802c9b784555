/*
 * Composes the in-game screen and wires it to a GameSession. A per-frame loop calls tick, and a
 * lifecycle observer pauses the session and saves when the app goes to the background. Gestures on
 * the stage go through the voice-badge, AI-pill and AI-character tap checks in that order, and
 * only an unclaimed tap reaches session.onTap. The AdvHitBox is handed to the window composables
 * and read by those tap checks. Which panel is drawn follows session.overlay, the AI breakdown
 * follows the AI controller, and the quick bar comes from quickActions. Nearly every button and
 * gesture acts by writing fields on the shared session.
 */
package com.syvotia.android.game

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.syvotia.android.AppViewModel
import com.syvotia.android.data.WindowMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syvotia.android.data.SaveStore
import com.syvotia.android.movie.LocalMovieSkipGate
import com.syvotia.android.movie.MovieSkipGate
import com.syvotia.android.movie.MovieSkipPill
import com.syvotia.android.ui.ConfigCategory
import com.syvotia.android.ui.ConfigPanel
import com.syvotia.android.ui.LocalScreenInsets
import com.syvotia.android.ui.SaveLoadMode
import com.syvotia.android.ui.SaveLoadPanel
import com.syvotia.android.ui.Wa2Colors
import com.syvotia.core.text.DeckLayout
import com.syvotia.core.text.MessageLayout
import kotlinx.coroutines.delay

/**
 * Registers the observer on the owner and returns an ObserverDisposer built from the owner and
 * observer, which the calling DisposableEffect uses as its disposal result.
 */
private fun DisposableEffectScope.observeLifecycle(
    owner: androidx.lifecycle.LifecycleOwner,
    session: GameSession,
    scope: CoroutineScope,
): DisposableEffectResult {
    // Only pause and resume are handled; every other lifecycle event falls through to the empty
    // branch.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // Pause on backgrounding (home/recents).
            Lifecycle.Event.ON_PAUSE -> {
                session.paused = true
                // Ends any long-press skip, the same call onLongPressEnd makes when the finger
                // lifts.
                session.holdSkip(false)
                session.audio.pause()
                // Persist the current point so a back/home press resumes here.
                scope.launch { saveOnPause(session) }
                session.autoSave(false)
            }
            Lifecycle.Event.ON_RESUME -> {
                // Resume only clears the paused flag and restarts audio; the skip released on
                // pause stays off.
                session.paused = false
                session.audio.resume()
            }
            else -> {}
        }
    }
    owner.lifecycle.addObserver(observer)
    return ObserverDisposer(owner, observer)
}

private suspend fun saveOnPause(session: GameSession) {
    // Nothing is written until a script is loaded and at least one line has been saved, so a pause
    // with savedLines at 0 leaves the quick slot untouched.
    if (session.scriptAssetTag.isNotEmpty() && session.savedLines > 0) session.quickSave()
}

/** Mark the just-finished movie as viewed (persisted in the settings), then tell the session it finished. */
internal fun finishMovie(session: GameSession, model: AppViewModel) {
    // The stem is lowercased so it matches the lowercased check against viewedMovies when the skip
    // gate is built; with no movie playing, neither the settings nor the session are touched.
    val movie = session.movie?.lowercase() ?: return
    model.updateSettings { it.copy(viewedMovies = it.viewedMovies + movie) }
    session.movieFinished()
}

/** Wrap a handler so each call first bumps the action counter, then runs the handler. */
private fun act(actions: MutableIntState, f: () -> Unit): () -> Unit = {
    actions.intValue = actions.intValue + 1
    f()
}

/** Tap the voice badge → replay the current voice. True if it was hit + handled. */
private fun tryVoiceTap(vm: AppViewModel, session: GameSession, adv: AdvHitBox, p: Offset): Boolean {
    // The badge is ignored while the window is hidden, there is no line, any overlay is open or an
    // AI breakdown is showing.
    if (session.windowHidden || session.line == null || session.overlay != Overlay.NONE || vm.ai.breakdown != null) return false
    val voice = adv.voiceRect ?: return false
    if (!voice.contains(p)) return false
    // The result is replayCurrentVoice's own answer, so a badge hit that replays nothing lets the
    // tap fall through to the next check.
    return session.replayCurrentVoice()
}

/** Tap the trailing AI pill → open the AI controller for the current line. True if it was hit + handled. */
private fun tryAiPillTap(vm: AppViewModel, session: GameSession, adv: AdvHitBox, p: Offset): Boolean {
    val line = session.line ?: return false
    // An open AI notebook also blocks the pill, unlike the voice badge.
    if (session.windowHidden || line.jp.isEmpty || session.overlay != Overlay.NONE || vm.ai.breakdown != null || vm.ai.notebookOpen) return false
    val pill = adv.aiRect ?: return false
    if (!pill.contains(p)) return false
    // A null character index opens on the whole line; the last argument names the overlay it was
    // opened from (NONE here, BACKLOG from the backlog list).
    vm.ai.open(session, line, null, Overlay.NONE)
    return true
}

/** A tap on a JP dialogue line opens the AI controller at the tapped character — but only in ADV (novel off),
 *  fully revealed, with no choice pending, and not while AUTO/skip is running. */
private fun tryAiTap(vm: AppViewModel, session: GameSession, adv: AdvHitBox, p: Offset): Boolean {
    val settings = vm.settings
    val line = session.line ?: return false
    // Novel mode counts as on if either the window-mode setting or the current stage asks for it,
    // the same rule GameScreen uses.
    val novel = settings.windowMode == WindowMode.NOVEL || session.stage.novelMode
    if (!settings.aiTapToAnalyze || novel || session.windowHidden || session.choices.isNotEmpty()
        || !session.revealDone || session.skipToggle || session.autoMode) return false
    if (session.overlay != com.syvotia.android.game.Overlay.NONE || vm.ai.breakdown != null) return false
    // Reference identity: a hit box still holding an earlier line's text, even one with equal
    // content, does not qualify.
    if (adv.jp?.rich !== line.jp) return false            // only when the hit box holds this line's JP text
    // glyphAt gives a negative index for a miss; takeIf turns that into null so the tap is
    // declined.
    val g = adv.glyphAt(session.backend.text, p).takeIf { it >= 0 } ?: return false
    // The painter's glyph index is mapped to a character index of the decoded sentence, which is
    // where the AI view starts.
    val charIndex = com.syvotia.core.ai.JpSentence.fromRich(line.jp, session.engine.decoder).charIndexOfGlyph(g)
    vm.ai.open(session, line, charIndex, Overlay.NONE)
    return true
}

/**
 * The in-game screen: the stage under the ADV window or the novel page, the choices, the quick bar
 * placed by [GameLayout], the overlay chosen by [GameSession.overlay], the AI panel, the movie and
 * the toast / undo offer. A frame loop drives [GameSession.tick]; the screen stays on while it is
 * shown, and pausing the Activity pauses the session as [observeLifecycle] says.
 */
@Composable
fun GameScreen(vm: AppViewModel, session: GameSession) {
    val settings = vm.settings
    val ai = vm.ai
    val painter = session.backend.text
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val insets = LocalScreenInsets.current
    // Incremented by every quick-bar press through act, before the button's own work runs.
    val actions = remember { mutableIntStateOf(0) }
    // Keyed on the session, so a new session gets a fresh hit box, which in turn rebuilds the
    // gesture handler that is keyed on it.
    val hitBox = remember(session) { AdvHitBox() }
    var configCategory by remember { mutableStateOf(ConfigCategory.ALL) }

    // The session captures save thumbnails through the stage handle.
    val stageHandle = session.backend.rememberStageHandle()
    // SideEffect runs after each committed composition, so the session always holds the latest
    // handle for thumbnails.
    SideEffect { session.stageHandle = stageHandle }

    // One engine step per frame, with the time since the previous frame.
    LaunchedEffect(session) {
        // The first frame only sets the baseline, so each tick gets the gap between frames: frames
        // at 1000 and 1016 ms give tick(16).
        var last = withFrameMillis { it }
        while (true) {
            withFrameMillis { now ->
                session.tick(now - last)
                last = now
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the session too, so switching sessions removes the old observer and registers one
    // for the new session.
    DisposableEffect(lifecycleOwner, session) { observeLifecycle(lifecycleOwner, session, scope) }

    val view = LocalView.current
    DisposableEffect(view) {
        // The flag is set on the host view; KeepScreenOnDisposer is what this effect returns for
        // its disposal.
        view.keepScreenOn = true
        KeepScreenOnDisposer(view)
    }

    // The scene's end returns to the title.
    LaunchedEffect(session, session.ended) {
        // Keying on ended reruns the effect when the flag flips, and the return to the title
        // happens only once it is true.
        if (session.ended) vm.exitToTitle()
    }

    // Back closes the open overlay or shows a hidden window; otherwise it opens the menu.
    BackHandler {
        // Order matters: an open overlay closes first, then a hidden window is shown again, and
        // only then does Back open the menu.
        when {
            session.overlay != Overlay.NONE -> session.overlay = Overlay.NONE
            session.windowHidden -> session.windowHidden = false
            else -> session.overlay = Overlay.MENU
        }
    }

    val toast = session.toast
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(TOAST_MS)
            // A new toast changes the key, which cancels this wait and starts a fresh 2.5 s one;
            // the check keeps this timer from clearing anything but the toast it started with.
            if (session.toast == toast) session.toast = null
        }
    }
    val undo = session.undoAction
    LaunchedEffect(undo) {
        if (undo != null) {
            delay(GameSession.UNDO_WINDOW_MS)
            // Identity check, so only the same undo offer is withdrawn once the undo window runs
            // out.
            if (session.undoAction === undo) session.undoAction = null
        }
    }

    // Remembered per session and hit box; a tap reaches session.onTap only if all three checks
    // decline it, short-circuiting on the first hit. Window scrolling is offered only when more
    // than half a pixel is left to scroll and the press lies inside the window.
    val handler = remember(session, hitBox) {
        StageGestureHandler(
            onTap = { p ->
                if (!tryVoiceTap(vm, session, hitBox, p) && !tryAiPillTap(vm, session, hitBox, p) && !tryAiTap(vm, session, hitBox, p)) {
                    session.onTap()
                }
            },
            onLongPressStart = { session.holdSkip(true) },
            onLongPressEnd = { session.holdSkip(false) },
            onSwipeUp = { session.overlay = Overlay.BACKLOG },
            onTwoFingerTap = { session.windowHidden = true },
            canScrollWindow = { p -> hitBox.maxScrollPx > 0.5f && hitBox.windowRect.contains(p) },
            onScrollWindow = { dy -> hitBox.scrollBy(dy) },
        )
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        val textScale = settings.textScaleFactor
        val line = session.line
        // The layout is computed in dp from the box size and insets, and also depends on whether
        // choices or a line are showing.
        val geo = GameLayout.compute(
            maxWidth.value, maxHeight.value, insets.top.value, insets.bottom.value, textScale, settings.lang,
            session.choices.isNotEmpty(), line != null,
        )
        val portrait = geo.portrait
        val novel = settings.windowMode == WindowMode.NOVEL || session.stage.novelMode
        val content = geo.content
        // Turns content-local y into window y for the bottom-edge test: with content top 48 px, a
        // 2000 px window and a 48 px bottom inset, a press at local 1910 gives 1958 ≥ 1952 and is
        // left to the system.
        val contentTopPx = with(density) { content.top.dp.toPx() }
        val windowWidthPx = constraints.maxWidth.toFloat()
        val windowHeightPx = constraints.maxHeight.toFloat()
        val bottomEdgePx = with(density) { insets.bottom.toPx() }
        // The ADV frame comes in dp and is scaled to pixels, along with the deck scale; with no
        // frame, null is passed to the window composables.
        val frame = geo.advFrame?.let { f ->
            AdvFrame(
                f.left * density.density, f.top * density.density, f.right * density.density, f.bottom * density.density,
                DeckLayout.DECK_SCALE * density.density, geo.bothMode,
            )
        }
        // The text counts as waiting once it is fully revealed and no choice is pending.
        val waiting = session.revealDone && session.choices.isEmpty()
        // Opacity is stored as a percentage: 80 becomes 0.8.
        val opacity = settings.windowOpacity / 100f

        Box(
            Modifier
                .offset(content.left.dp, content.top.dp)
                .size(content.width.dp, content.height.dp)
                // A press starting in the bottom gesture area is the system's, not a swipe up.
                .stageGestures(handler) { p -> p.y + contentTopPx >= windowHeightPx - bottomEdgePx },
        ) {
            Box(Modifier.offset(geo.stage.left.dp, geo.stage.top.dp).size(geo.stage.width.dp, geo.stage.height.dp)) {
                session.backend.Stage(session.stage, stageHandle, Modifier.fillMaxSize())
            }
            if (line != null && !session.windowHidden) {
                // Novel mode with an empty page falls back to the ADV window.
                if (novel && session.page.isNotEmpty()) {
                    NovelPage(
                        painter, session.page, settings.lang, session.visibleJp, session.visibleCn, waiting, opacity, textScale,
                        content.width * density.density, content.height * density.density, session::trimPage,
                        Modifier.fillMaxSize(), frame, hitBox,
                    )
                } else {
                    AdvWindow(
                        painter, line, settings.lang, session.visibleJp, session.visibleCn, waiting, opacity, textScale,
                        Modifier.fillMaxSize(), hitBox, frame,
                    )
                }
            }
            if (session.choices.isNotEmpty()) {
                val rect = geo.choiceRect
                // With a layout rectangle, the cards sit in it at deck scale; without one, they
                // fill the content and scale by the stage height over MessageLayout.STAGE_H, times
                // the text scale.
                if (rect != null) {
                    ChoiceCards(
                        painter, session.choices, settings.lang, windowWidthPx, textScale, session::choose,
                        Modifier.offset(rect.left.dp, rect.top.dp).size(rect.width.dp, rect.height.dp),
                        cardWidth = rect.width.dp,
                        scaleOverride = DeckLayout.DECK_SCALE * density.density * textScale,
                    )
                } else {
                    ChoiceCards(
                        painter, session.choices, settings.lang, windowWidthPx, textScale, session::choose,
                        Modifier.fillMaxSize(),
                        scaleOverride = geo.stage.height * density.density / MessageLayout.STAGE_H * textScale,
                    )
                }
            }
        }

        if (!session.windowHidden) {
            // The quick bar hides along with the window, so only Back or a tap brings it back.
            val quick = quickActions(vm, session, scope, actions, portrait, novel)
            when (geo.placement) {
                // Buttons are capped at 96 dp: a 120 dp side gives 96, an 80 dp side gives 68.
                BarPlacement.SIDE -> QuickColumn(
                    quick, minOf(geo.side - 12f, 96f).dp,
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(geo.side.dp).padding(vertical = 8.dp),
                )
                BarPlacement.TOP -> QuickRow(
                    quick, Modifier.align(Alignment.TopCenter).height(geo.topBox.dp).padding(horizontal = 8.dp),
                )
                BarPlacement.OVERLAY -> QuickRow(
                    quick, Modifier.align(Alignment.TopEnd).padding(8.dp),
                )
                BarPlacement.PORTRAIT_BAR -> QuickBarFill(
                    quick, Modifier.offset(y = geo.hudTop.dp).height(geo.hudHeight.dp),
                )
            }
        }

        // The banner sits above the bottom inset and the HUD bar.
        if (toast != null || undo != null) {
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = insets.bottom + geo.hudHeight.dp + 12.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Wa2Colors.Panel)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // When both exist, the undo message is shown instead of the toast.
                Text(undo?.message ?: toast.orEmpty(), color = Wa2Colors.Text, fontSize = 13.sp)
                if (undo != null) {
                    TextButton({ scope.launch { performUndo(undo) } }) { Text("撤销 Undo", color = Wa2Colors.Accent) }
                }
            }
        }

        // Swallows clicks without a ripple, so taps on the save/load and config backdrops do
        // nothing.
        val blockTaps = Modifier.clickable(remember { MutableInteractionSource() }, indication = null) { }
        when (session.overlay) {
            // Quick load closes the menu before launching, so the loaded point is not hidden
            // behind it.
            Overlay.MENU -> GameMenu(
                scene = session.engine.scene,
                inReplay = session.inReplayMode,
                settings = settings,
                onUpdateSettings = remember(vm) { UpdateSettingsRef(vm) },
                onQuickLoad = { session.overlay = Overlay.NONE; scope.launch { quickLoadSession(session) } },
                onHideWindow = { session.overlay = Overlay.NONE; session.windowHidden = true },
                onNotebook = { ai.openNotebook(session) },
                onResume = { session.overlay = Overlay.NONE },
                onSave = { session.overlay = Overlay.SAVE },
                onLoad = { session.overlay = Overlay.LOAD },
                onLog = { session.overlay = Overlay.BACKLOG },
                onConfig = { session.overlay = Overlay.CONFIG },
                onTitle = { vm.exitToTitle(autoSave = true) },
            )
            // The remembers live inside this branch, so the backlog list is rebuilt each time the
            // overlay opens.
            Overlay.BACKLOG -> BacklogOverlay(
                painter,
                remember(session) { session.backlog() },
                remember(session) { ResolveLineRef(session) },
                settings.lang,
                textScale,
                onReplay = { ref -> ref.voice?.let { session.audio.replayVoice(it) } },
                onClose = { session.overlay = Overlay.NONE },
                onAi = { ref -> runCatching { session.resolve(ref) }.getOrNull()?.let { ai.open(session, it, null, Overlay.BACKLOG) } },
            )
            Overlay.SAVE, Overlay.LOAD -> Box(Modifier.fillMaxSize().background(Wa2Colors.Night).then(blockTaps)) {
                val mode = if (session.overlay == Overlay.SAVE) SaveLoadMode.SAVE else SaveLoadMode.LOAD
                // The thumbnail is the stage as it was when the panel opened.
                val thumb = remember(session) {
                    // Taken once per opening of the panel; a failed capture passes null to
                    // encodeThumbnail, and a null result becomes an empty string.
                    SaveStore.encodeThumbnail(runCatching { stageHandle.captureThumbnail() }.getOrNull()).orEmpty()
                }
                SaveLoadPanel(
                    mode, vm.saves, settings.lang,
                    onPick = { slot ->
                        if (mode == SaveLoadMode.SAVE) saveSlot(session, thumb, slot) else loadSlot(session, slot)
                    },
                    onClose = { session.overlay = Overlay.NONE },
                )
            }
            Overlay.CONFIG -> Box(Modifier.fillMaxSize().background(Wa2Colors.Night).then(blockTaps)) {
                ConfigPanel(
                    settings,
                    remember(vm) { ConfigPanelSettingsUpdater(vm) },
                    onClose = { session.overlay = Overlay.NONE; configCategory = ConfigCategory.ALL },
                    aiController = ai,
                    gameSession = session,
                    updateController = vm.update,
                    category = configCategory,
                )
            }
            // AI and NONE draw no panel here; the AI panel is drawn below from the controller's
            // state.
            Overlay.AI, Overlay.NONE -> Unit
        }

        // The AI panel also opens over the backlog, so it follows the controller, not the overlay.
        ai.breakdown?.let { st ->
            AiBreakdownOverlay(
                state = st,
                controller = ai,
                persona = ai.persona,
                onApplyPreset = { id -> vm.updateSettings { it.copy(aiPersonaId = id) } },
                session,
                onDismiss = { ai.close(session) },
                onRequestApply = {
                    ai.close(session)
                    configCategory = ConfigCategory.AI
                    session.overlay = Overlay.CONFIG
                },
            )
        }

        session.movie?.let { stem ->
            // A movie not yet viewed is a first view; finishMovie records it as viewed.
            val gate = remember(stem) { MovieSkipGate(stem.lowercase() !in settings.viewedMovies) }
            // A skipping tap caught here, outside the player, ends the movie too.
            LaunchedEffect(gate, gate.skipped) { if (gate.skipped) finishMovie(session, vm) }
            CompositionLocalProvider(LocalMovieSkipGate provides gate) {
                // The pointer input restarts with each new gate, so taps are always checked
                // against the current movie's gate.
                Box(Modifier.fillMaxSize().pointerInput(gate) { detectMovieSkipTaps(gate) }) {
                    MovieOverlay(session, stem, vm)
                    MovieSkipPill(gate)
                }
            }
        }
    }
}

/** How long a plain toast stays up. */
private const val TOAST_MS = 2_500L

/**
 * The quick-bar buttons in [QuickBarLayout] order: the portrait bar keeps the everyday keys (the
 * rest are in the menu), the landscape bar has them all; save keys are left out in a replay.
 */
private fun quickActions(
    vm: AppViewModel,
    session: GameSession,
    scope: CoroutineScope,
    actions: MutableIntState,
    portrait: Boolean,
    novel: Boolean,
): List<QuickAction> {
    // The line is captured when the bar is built, so the AI key opens on that line.
    val line = session.line
    val replay = session.inReplayMode
    val auto = QuickAction("自动 AUTO", session.autoMode, "AUTO", act(actions) { session.toggleAuto() })
    val skip = QuickAction("快进 SKIP", session.skipToggle, "SKIP", act(actions) { session.toggleSkip() })
    val log = QuickAction("回想 LOG", false, "LOG", act(actions) { session.overlay = Overlay.BACKLOG })
    // Whether the voice key is shown is left to QuickBarLayout, given novel mode, whether the line
    // has a voice, and orientation.
    val voice = if (QuickBarLayout.showsVoiceKey(novel, line?.ref?.voice != null, portrait)) {
        QuickAction("重听 VOICE", false, "VOICE", act(actions) { session.replayCurrentVoice() })
    } else null
    val aiKey = if (QuickBarLayout.showsAiKey(novel, portrait)) {
        QuickAction("✨ AI", false, null, act(actions) {
            if (line != null && !line.jp.isEmpty) vm.ai.open(session, line, null, Overlay.NONE)
        })
    } else null
    // The undo key exists only while an undo offer is live.
    val undo = session.undoAction?.let { u ->
        QuickAction("撤销 UNDO", true, "UNDO", act(actions) { scope.launch { performUndo(u) } })
    }
    val save = QuickAction("存档 SAVE", false, "SAVE", act(actions) { session.overlay = Overlay.SAVE })
    val load = QuickAction("读档 LOAD", false, "LOAD", act(actions) { session.overlay = Overlay.LOAD })
    val quickSave = QuickAction("快存 Q.SAVE", false, "Q.S", act(actions) { scope.launch { quickSaveSession(session) } })
    val quickLoad = QuickAction("快读 Q.LOAD", false, "Q.L", act(actions) { scope.launch { quickLoadSession(session) } })
    val hide = QuickAction("隐藏 HIDE", false, "HIDE", act(actions) { session.windowHidden = true })
    val menu = QuickAction("菜单 MENU", false, "MENU", act(actions) { session.overlay = Overlay.MENU })
    val config = QuickAction("设置 CONFIG", false, "CFG", act(actions) { session.overlay = Overlay.CONFIG })
    // listOfNotNull drops the voice key when it is not shown.
    val left = listOfNotNull(auto, skip, log, voice)
    return if (portrait) {
        // takeUnless yields null during a replay, so both quick-save keys drop out of the portrait
        // bar.
        val right = listOfNotNull(aiKey, undo, quickSave.takeUnless { replay }, quickLoad.takeUnless { replay }, menu)
        QuickBarLayout.portraitOrder(left, right, log)
    } else {
        // In landscape, a replay removes all four save and load keys while hide, menu and config
        // stay.
        val saves = if (replay) emptyList() else listOf(save, load, quickSave, quickLoad)
        val right = listOfNotNull(aiKey, undo) + saves + listOf(hide, menu, config)
        QuickBarLayout.rowOrder(left, right, voice, aiKey)
    }
}
