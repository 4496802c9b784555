/*
 * Suspends on the session's quickLoad; unlike loadSlot, no toast reports the outcome.
 */
package com.syvotia.android.game

internal suspend fun quickLoadSession(session: GameSession) {
    session.quickLoad()
}
