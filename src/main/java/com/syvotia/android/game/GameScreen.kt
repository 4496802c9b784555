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

private fun DisposableEffectScope.observeLifecycle(
    owner: androidx.lifecycle.LifecycleOwner,
    session: GameSession,
    scope: CoroutineScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // Pause on backgrounding (home/recents).
            Lifecycle.Event.ON_PAUSE -> {
                session.paused = true
                // Releases any held skip so it doesn't carry over past the pause.
                session.holdSkip(false)
                session.audio.pause()
                // Persist the current point so a back/home press resumes here.
                scope.launch { saveOnPause(session) }
                session.autoSave(false)
            }
            Lifecycle.Event.ON_RESUME -> {
                session.paused = false
                session.audio.resume()
            }
            else -> {}
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops events reaching this session after the effect leaves.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun saveOnPause(session: GameSession) {
    // Skipped when no script is loaded or no lines have been saved yet.
    if (session.scriptAssetTag.isNotEmpty() && session.savedLines > 0) session.quickSave()
}

/** Mark the just-finished movie as viewed (persisted in the settings), then tell the session it finished. */
private fun finishMovie(session: GameSession, model: AppViewModel) {
    // Lowercased so the viewed set matches regardless of case. With no movie set, movieFinished is
    // never called.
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
    if (session.windowHidden || session.line == null || session.overlay != Overlay.NONE || vm.ai.breakdown != null) return false
    val voice = adv.voiceRect ?: return false
    if (!voice.contains(p)) return false
    return session.replayCurrentVoice()
}

/** Tap the trailing AI pill → open the AI controller for the current line. True if it was hit + handled. */
private fun tryAiPillTap(vm: AppViewModel, session: GameSession, adv: AdvHitBox, p: Offset): Boolean {
    val line = session.line ?: return false
    // An empty JP line has nothing to analyze, so the pill does nothing.
    if (session.windowHidden || line.jp.isEmpty() || session.overlay != Overlay.NONE || vm.ai.breakdown != null || vm.ai.notebookOpen) return false
    val pill = adv.aiRect ?: return false
    if (!pill.contains(p)) return false
    vm.ai.open(session, line, null, Overlay.NONE)
    return true
}

/** A tap on a JP dialogue line opens the AI controller at the tapped character — but only in ADV (novel off),
 *  fully revealed, with no choice pending, and not while AUTO/skip is running. */
private fun tryAiTap(vm: AppViewModel, session: GameSession, adv: AdvHitBox, p: Offset): Boolean {
    val settings = vm.settings
    val line = session.line ?: return false
    val novel = settings.windowMode == WindowMode.NOVEL || session.stage.novelMode
    if (!settings.aiTapToAnalyze || novel || session.windowHidden || session.choices.isNotEmpty()
        || !session.revealDone || session.skipToggle || session.autoMode) return false
    if (session.overlay != com.syvotia.android.game.Overlay.NONE || vm.ai.breakdown != null) return false
    // The check is by reference, not content, so a hit box built from an earlier line's text is
    // rejected even if the text is equal.
    if (adv.jp?.rich !== line.jp) return false            // only when the hit box holds this line's JP text
    // A negative index means the tap hit no glyph.
    val g = adv.glyphAt(session.backend.text, p).takeIf { it >= 0 } ?: return false
    val charIndex = com.syvotia.core.ai.JpSentence.fromRich(line.jp, session.engine.decoder).charIndexOfGlyph(g)
    vm.ai.open(session, line, charIndex, Overlay.NONE)
    return true
}
