/*
 * Suspends while the given undo action performs, adding nothing else.
 */
package com.syvotia.android.game

internal suspend fun performUndo(undo: UndoAction) {
    undo.perform()
}
