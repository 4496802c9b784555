package com.syvotia.android.game

/** One paragraph: name blocks, body blocks, and an optional pair of column blocks. */
internal class DeckParagraph(
	val names: List<Block>,
	val blocks: List<Block>,
	val cols: Pair<Block, Block>?,
)
