/*
 * Renders one cell of the save/load grid as a SlotCard, deciding from the slot's metadata and the
 * mode whether it is enabled, highlighted, lockable and deletable. A lock toggle writes to the
 * store and bumps reload. Delete only records the slot in deleteConfirmSlot for a confirmation
 * step.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.syvotia.android.data.DisplayLang
import com.syvotia.android.data.SaveStore
import com.syvotia.android.data.SlotMeta

import kotlinx.coroutines.CoroutineScope

class SaveLoadItemsContent(
    private val items: List<Int>,
    private val mode: SaveLoadMode,
    private val lang: DisplayLang,
    private val store: SaveStore,
    private val scope: CoroutineScope,
    private val onPick: suspend (Int) -> Unit,
    private val metas: MutableState<Map<Int, SlotMeta>>,
    private val lastSavedSlot: MutableState<Int?>,
    private val reload: MutableIntState,
    private val deleteConfirmSlot: MutableState<Int?>,
    private val confirmSlot: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val slot = items[index]
        // A slot missing from metas is empty and is treated as unlocked.
        val meta = metas.value[slot]
        val locked = meta?.locked == true
        // In save mode any unlocked slot, empty or not, can be chosen; in load mode only slots
        // with metadata can, locked or not, so locking only blocks saving.
        val enabled = if (mode == SaveLoadMode.SAVE) !locked else meta != null
        val justSaved = mode == SaveLoadMode.SAVE && lastSavedSlot.value == slot
        // Negative slot numbers never get lock or delete actions, even when they have metadata.
        val onToggleLock: (() -> Unit)? = if (meta != null && slot >= 0) {
            // Keyed on locked so the captured !locked flips after each toggle instead of repeating
            // a stale value.
            remember(store, slot, locked) {
                {
                    store.setLocked(slot, !locked)
                    reload.intValue += 1
                }
            }
        } else {
            null
        }
        val onDeleteClick: (() -> Unit)? = if (meta != null && slot >= 0 && !locked) {
            remember(slot) { { deleteConfirmSlot.value = slot } }
        } else {
            null
        }
        val onPickClick: () -> Unit = remember(mode, meta, slot, scope, onPick, store) {
            {
                // Overwriting an existing save goes through confirmation; empty slots and every
                // load go straight to pickSlot.
                if (mode == SaveLoadMode.SAVE && meta != null) {
                    confirmSlot.value = slot
                } else {
                    pickSlot(
                        scope = scope,
                        onPick = onPick,
                        mode = mode,
                        store = store,
                        lastSavedSlot = lastSavedSlot,
                        reload = reload,
                        slot = slot,
                    )
                }
            }
        }
        SlotCard(
            slot = slot,
            meta = meta,
            lang = lang,
            mode = mode,
            selected = justSaved,
            enabled = enabled,
            onToggleLock = onToggleLock,
            onDelete = onDeleteClick,
            onClick = onPickClick,
        )
    }
}
