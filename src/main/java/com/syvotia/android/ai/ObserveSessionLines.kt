/*
 * Feeds each change of a session's line to the controller's handler.
 */
package com.syvotia.android.ai

import androidx.compose.runtime.snapshotFlow
import com.syvotia.android.game.GameSession
import kotlinx.coroutines.flow.collectLatest

/**
 * collectLatest cancels an unfinished handler when a newer line arrives.
 */
internal suspend fun observeSessionLines(controller: AiLearningController, session: GameSession) =
    snapshotFlow { session.line }
        .collectLatest { line -> handleSessionLine(controller, session, line) }
