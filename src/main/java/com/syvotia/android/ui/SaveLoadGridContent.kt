/*
 * Bundles everything the save/load grid needs into one object that can stand in for a
 * LazyGridScope content lambda. Calling it forwards every field unchanged, along with the scope it
 * receives, to saveLoadGrid. The MutableState and MutableIntState fields are passed by reference,
 * so the caller and the grid read and write the same state objects.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syvotia.android.data.DisplayLang
import com.syvotia.android.data.SaveStore
import com.syvotia.android.data.SlotMeta

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the function type directly so an instance can be passed as a lazy grid's content
 * argument.
 */
class SaveLoadGridContent(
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
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        saveLoadGrid(
            mode = mode,
            lang = lang,
            store = store,
            scope = scope,
            onPick = onPick,
            metas = metas,
            lastSavedSlot = lastSavedSlot,
            reload = reload,
            deleteConfirmSlot = deleteConfirmSlot,
            confirmSlot = confirmSlot,
            gridScope = gridScope,
        )
    }
}
