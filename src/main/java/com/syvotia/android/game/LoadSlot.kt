package com.syvotia.android.game

/** Loads the slot and toasts the outcome; a successful load with a pending undo action stays quiet. */
internal suspend fun loadSlot(session: GameSession, slot: Int) {
    if (!session.loadFrom(slot)) {
        session.toast = "读档失败 Load failed"
    } else if (session.undoAction == null) {
        // undoAction is read after the load, so it reflects post-load state.
        session.toast = "已读取 Loaded"
    }
}
