package com.syvotia.android.game

/** Saves to the slot, toasting the outcome. */
internal suspend fun saveSlot(session: GameSession, thumb: String, slot: Int) {
    // saveTo takes the slot first and the thumb second, the reverse of this function's parameters.
    val done = session.saveTo(slot, thumb)
    session.toast = if (done) "已保存 Saved" else "存档失败 Save failed"
}
