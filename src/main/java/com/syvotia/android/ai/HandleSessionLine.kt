/*
 * Passes a session's current dialogue line, null included, straight to the controller's
 * line-change handler.
 */
package com.syvotia.android.ai

import com.syvotia.android.game.GameSession
import com.syvotia.core.engine.DialogueLine

/** Side-effect handler for line changes. */
internal suspend fun handleSessionLine(controller: AiLearningController, session: GameSession, line: DialogueLine?) {
    controller.onLineChanged(session, line)
}
