package com.syvotia.android.game

private suspend fun quickLoadSession(session: GameSession) {
    // Unlike loadSlot, no toast is set here for the outcome.
    session.quickLoad()
}
