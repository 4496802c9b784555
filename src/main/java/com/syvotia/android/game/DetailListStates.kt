package com.syvotia.android.game

import androidx.compose.foundation.lazy.LazyListState

/** The two list states plus the detail panel's input text and its callback. */
internal class DetailListStates(
	val listState: LazyListState,
	val skeletonListState: LazyListState,
	val input: String,
	val onInput: (String) -> Unit,
)
