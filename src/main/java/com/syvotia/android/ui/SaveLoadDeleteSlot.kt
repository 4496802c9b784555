/*
 * Removes a slot from the store and updates the Compose state that tracks the latest save.
 */
package com.syvotia.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syvotia.android.data.SaveStore

/**
 * スロットを削除し、それが直前に保存したスロットなら表示をクリアして再読み込みする。
 */
internal suspend fun deleteSlot(
    store: SaveStore,
    target: Int,
    lastSavedSlot: MutableState<Int?>,
    reload: MutableIntState,
) {
    store.delete(target)
    if (lastSavedSlot.value == target) {
        lastSavedSlot.value = null
    }
    // The counter change tells observers to read slot data again.
    reload.intValue += 1
}
