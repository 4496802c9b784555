package com.syvotia.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.syvotia.android.data.DisplayLang
import com.syvotia.android.data.SaveStore
import com.syvotia.android.data.SlotMeta

import kotlinx.coroutines.CoroutineScope

/**
 * One slot cell. items maps a grid index to a slot number, and that slot number then indexes
 * metas.
 */
class SaveLoadItemsContent(
    private val items: List<Int>,
    private val mode: SaveLoadMode,
    private val lang: DisplayLang,
    private val store: SaveStore,
    private val scope: CoroutineScope,
    private val onPick: suspend (Int) -> Unit,
    private val metas: MutableState<List<SlotMeta?>>,
    private val lastSavedSlot: MutableState<Int?>,
    private val reload: MutableIntState,
    private val deleteConfirmSlot: MutableState<Int?>,
    private val confirmSlot: MutableState<Int?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // Two change bits per parameter. When the caller left itemScope's pair at zero, it is
        // compared here: 4 means changed, 2 means the same.
        var dirty = if ((changed and 6) == 0) {
            changed or (if (composer.changed(itemScope)) 4 else 2)
        } else {
            changed
        }
        // The same check for index in the next pair of bits: 32 means changed, 16 means the same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the item scope nor the index changed.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)",
                )
            }
            val slot = items[index]
            composer.startReplaceGroup(-1745224630)
            // metas needs an entry for every slot number in items. A null entry means the slot is
            // empty and is treated as unlocked.
            val meta = metas.value[slot]
            val locked = meta?.locked == true
            // Save accepts empty or unlocked slots, while load needs saved data. For example, an
            // empty slot is enabled for save but disabled for load.
            val enabled = if (mode == SaveLoadMode.SAVE) !locked else meta != null
            val lang = lang
            val justSaved = mode == SaveLoadMode.SAVE && lastSavedSlot.value == slot
            // Each optional lambda has its own group, so remembered values stay aligned whether or
            // not the branch runs.
            composer.startReplaceGroup(1883379496)
            val onToggleLock: (() -> Unit)? = if (meta != null && slot >= 0) {
                composer.startReplaceGroup(1883381231)
                // The lambda captures locked, so it is rebuilt whenever locked changes and always
                // sets the opposite of the current state.
                val lockChanged = composer.changedInstance(store) or composer.changed(slot) or composer.changed(locked)
                var toggleLock = composer.rememberedValue()
                if (lockChanged || toggleLock === androidx.compose.runtime.Composer.Companion.Empty) {
                    toggleLock = {
                        store.setLocked(slot, !locked)
                        reload.intValue += 1
                    }
                    composer.updateRememberedValue(toggleLock)
                }
                composer.endReplaceGroup()
                toggleLock as () -> Unit
            } else {
                null
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1883387252)
            // Locked, empty or negative slots get no delete action. The click only records the
            // slot in deleteConfirmSlot.
            val onDeleteClick: (() -> Unit)? = if (meta != null && slot >= 0 && !locked) {
                composer.startReplaceGroup(1883389328)
                val slotChanged = composer.changed(slot)
                var askDelete = composer.rememberedValue()
                if (slotChanged || askDelete === androidx.compose.runtime.Composer.Companion.Empty) {
                    askDelete = {
                        deleteConfirmSlot.value = slot
                    }
                    composer.updateRememberedValue(askDelete)
                }
                composer.endReplaceGroup()
                askDelete as () -> Unit
            } else {
                null
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1883392373)
            // meta decides whether to confirm, so a change to meta rebuilds the lambda.
            val pickChanged = composer.changed(mode) or composer.changedInstance(meta) or composer.changed(slot) or composer.changedInstance(scope) or composer.changedInstance(onPick) or composer.changedInstance(
                store,
            )
            var pick = composer.rememberedValue()
            if (pickChanged || pick === androidx.compose.runtime.Composer.Companion.Empty) {
                // Saving over an occupied slot asks for confirmation first. Saves to empty slots,
                // and all loads, go straight to pickSlot.
                pick = {
                    val pickedMeta = meta
                    if (mode == SaveLoadMode.SAVE && pickedMeta != null) {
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
                composer.updateRememberedValue(pick)
            }
            val onPickClick = pick as () -> Unit
            composer.endReplaceGroup()
            SlotCard(
                slot = slot,
                meta = meta,
                lang = lang,
                mode = mode,
                justSaved = justSaved,
                enabled = enabled,
                onToggleLock = onToggleLock,
                onDeleteClick = onDeleteClick,
                onPickClick = onPickClick,
                composer = composer,
                `$changed` = SlotMeta.`$stable` shl 3,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
