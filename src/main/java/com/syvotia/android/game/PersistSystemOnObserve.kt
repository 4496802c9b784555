/*
 * Suspends while the session runs persistSystem; no toast or check follows.
 */
package com.syvotia.android.game

internal suspend fun persistSystemOnObserve(session: GameSession) {
    session.persistSystem()
}
