/*
 * Suspends on the session's quickSave; unlike saveSlot, no toast reports the outcome.
 */
package com.syvotia.android.game

internal suspend fun quickSaveSession(session: GameSession) {
    session.quickSave()
}
